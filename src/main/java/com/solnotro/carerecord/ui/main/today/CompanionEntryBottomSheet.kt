/*
 * Bottom sheet for noting who keeps the elder company today, opened from the Home companion card.
 * The role chips come from RoleType; a blank name or no picked role is refused with a toast. Saving
 * appends a ScheduleStore entry for today's key and posts the "companion_entry_result" result on
 * the fragment manager it was shown with, where HomeFragment rebinds its companion card.
 */
package com.solnotro.carerecord.ui.main.today

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.solnotro.carerecord.R
import com.solnotro.carerecord.ui.main.schedule.RoleType
import com.solnotro.carerecord.ui.main.schedule.ShiftChip
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.ScheduleStore

/**
 * 今日陪伴登记底部弹窗。
 */
class CompanionEntryBottomSheet : BottomSheetDialogFragment() {

    private lateinit var etName: EditText
    private lateinit var etNote: EditText
    private lateinit var llRoles: LinearLayout

    private var selectedRole: RoleType? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_companion_entry, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        buildRoleChips()
        view.findViewById<View>(R.id.companion_entry_cancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.companion_entry_save).setOnClickListener { onSave() }
    }

    private fun bindViews(root: View) {
        etName = root.findViewById(R.id.companion_entry_name)
        etNote = root.findViewById(R.id.companion_entry_note)
        llRoles = root.findViewById(R.id.companion_entry_roles)
    }

    /** 角色单选：再次点击已选中的角色则取消。 */
    private fun buildRoleChips() {
        ShiftChip.fillRoles(llRoles) { role -> (if (selectedRole == role) null else role).also { selectedRole = it } }
    }

    private fun onSave() {
        val name = etName.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(requireContext(), R.string.companion_entry_toast_name, Toast.LENGTH_SHORT).show()
            etName.requestFocus()
            return
        }
        val role = selectedRole
        if (role == null) {
            Toast.makeText(requireContext(), R.string.companion_toast_pick_role, Toast.LENGTH_SHORT).show()
            return
        }
        // As on the Schedule tab, the role's label is the shift the Home card prints.
        ScheduleStore.add(
            ScheduleStore.ScheduleEntry(
                dateKey = DateUtil.todayKey(),
                caregiverName = name,
                role = role.label,
                shift = getString(role.labelRes),
                notes = etNote.text.toString().trim()
            )
        )
        Toast.makeText(requireContext(), R.string.companion_entry_toast_saved, Toast.LENGTH_SHORT).show()
        parentFragmentManager.setFragmentResult(RESULT_KEY, Bundle())
        dismiss()
    }

    companion object {
        private const val TAG = "CompanionEntryBottomSheet"
        private const val RESULT_KEY = "companion_entry_result"

        fun show(fragmentManager: FragmentManager) {
            CompanionEntryBottomSheet().show(fragmentManager, TAG)
        }
    }
}
