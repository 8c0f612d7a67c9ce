/*
 * Bottom sheet for writing one journal entry from the Home tab. Saving trims the text, refuses a
 * blank one with a toast, stores it through JournalStore.add and posts the "journal_entry_saved"
 * result on the fragment manager it was shown with, where HomeFragment listens and refreshes.
 */
package com.solnotro.carerecord.ui.main.today

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.JournalStore

/**
 * 写手记底部弹窗。
 */
class JournalEntryBottomSheet : BottomSheetDialogFragment() {

    private lateinit var etInput: EditText

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_journal_entry, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        view.findViewById<View>(R.id.journal_cancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.journal_save).setOnClickListener { onSave() }
    }

    private fun bindViews(root: View) {
        etInput = root.findViewById(R.id.journal_input)
    }

    private fun onSave() {
        val text = etInput.text.toString().trim()
        if (text.isEmpty()) {
            Toast.makeText(requireContext(), R.string.today_journal_empty_hint, Toast.LENGTH_SHORT).show()
            return
        }
        JournalStore.add(text)
        Toast.makeText(requireContext(), R.string.today_journal_saved, Toast.LENGTH_SHORT).show()
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle())
        dismiss()
    }

    companion object {
        private const val TAG = "JournalEntryBottomSheet"
        private const val RESULT_KEY = "journal_entry_saved"

        fun show(fragmentManager: FragmentManager) {
            JournalEntryBottomSheet().show(fragmentManager, TAG)
        }
    }
}
