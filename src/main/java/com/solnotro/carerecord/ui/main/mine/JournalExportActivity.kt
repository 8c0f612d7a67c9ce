/*
 * Builds a poster of today's journal from six kinds of stored data and lets the user save it to
 * the gallery or share it. onCreate gathers mood, encouragement text, vitals, pill ratio and
 * medication-safety summary once into a Data object for the preview view, and records whether any
 * of it has content. Save and share refuse to run when nothing was found, then render the preview
 * to a PNG. Saving picks MediaStore or the public Pictures folder by SDK level; sharing writes a
 * cache file and sends it through a FileProvider URI.
 */
package com.solnotro.carerecord.ui.main.mine

import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.solnotro.carerecord.R
import com.solnotro.carerecord.util.DateUtil
import com.solnotro.carerecord.util.EncStore
import com.solnotro.carerecord.util.MedSafetyStore
import com.solnotro.carerecord.util.MedicineStore
import com.solnotro.carerecord.util.MoodStampStore
import com.solnotro.carerecord.util.VitalsStore

import java.io.File
import java.io.FileOutputStream

/**
 * 「今日日记」海报生成页。读取今日 6 类数据，绘制成分享海报，支持保存 / 分享。
 */
class JournalExportActivity : AppCompatActivity() {

    private lateinit var previewView: JournalPreviewView
    /**
     * Set once in onCreate; save and share check it first and show only the no-data toast when it
     * is false.
     */
    private var hasContent = false
    /**
     * Holds the most recent render, so sharing after a save reuses that poster instead of drawing
     * again.
     */
    private var lastBitmap: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_journal_export)
        previewView = findViewById(R.id.export_preview)
        findViewById<ImageView>(R.id.export_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.export_save_btn).setOnClickListener { saveToGallery() }
        findViewById<TextView>(R.id.export_share_btn).setOnClickListener { share() }

        // Data is gathered only here, so the poster shows the stores as they were when the page
        // opened.
        val data = buildTodayData()
        previewView.data = data
        hasContent = data.hasAnyContent
        if (!hasContent) {
            Toast.makeText(this, R.string.my_export_no_data, Toast.LENGTH_SHORT).show()
        }
    }

    /** 聚合今日 6 类数据到 JournalPreviewView.Data。复用 MoodStampStore / EncStore / VitalsStore /
     *  MedicineStore.hasMedicines 等已有 API */
    private fun buildTodayData(): JournalPreviewView.Data {
        val mood = MoodStampStore.today()
        val moodText = mood?.let { getString(it.labelRes) } ?: ""
        val encText = EncStore.today()?.text ?: ""
        val vitalsText = buildVitalsText()
        val pillText = buildPillText()
        // 用药安全一行：调用 MedSafetyStore 直接拿紧凑今日文案
        val medSafetyText = MedSafetyStore.getCompactStatusSummary()
        return JournalPreviewView.Data(
            dateRow = DateUtil.cnDate() + " " + DateUtil.weekLabelCN(),
            moodText = moodText,
            encText = encText,
            vitalsText = vitalsText,
            pillText = pillText,
            medSafetyText = medSafetyText
        )
    }

    /** 今日血压 / 血糖拼接成一行（任一未填时只显示已填那项）；都没有返回空串 */
    private fun buildVitalsText(): String {
        val today = VitalsStore.getTodayVitals()
        if (today.isEmpty()) return ""
        val parts = mutableListOf<String>()
        // Only the newest entry of each type by createdAt is used; earlier readings from the same
        // day are dropped.
        val bp = today.filter { it.type == VitalsStore.TYPE_BP }.maxByOrNull { it.createdAt }
        val glu = today.filter { it.type == VitalsStore.TYPE_GLUCOSE }.maxByOrNull { it.createdAt }
        // Blood pressure shows only when both numbers exist: 120, 80 and glucose 5.6 give "血压
        // 120/80 · 血糖 5.6", while glucose alone gives "血糖 5.6".
        if (bp?.systolic != null && bp.diastolic != null) {
            parts += "血压 ${bp.systolic}/${bp.diastolic}"
        }
        if (glu?.glucose != null) {
            parts += "血糖 ${glu.glucose}"
        }
        return parts.joinToString(" · ")
    }

    /** 药片清单「已服/总数」紧凑格式；无药物返回空串 */
    private fun buildPillText(): String {
        if (!MedicineStore.hasMedicines()) return ""
        val checked = MedicineStore.getTodayCheckedCount()
        val total = MedicineStore.getTodayTotalCount()
        // A zero total returns an empty string so no ratio is drawn; otherwise, for example, 2
        // taken of 3 fills the format with 2 and 3.
        if (total == 0) return ""
        return getString(R.string.my_export_ratio_fmt, checked, total)
    }

    private fun renderBitmap(): Bitmap {
        val bmp = previewView.renderToBitmap()
        lastBitmap = bmp
        return bmp
    }

    /** 保存到相册：Android Q+ 走 MediaStore；老版本走 Pictures 目录。 */
    private fun saveToGallery() {
        if (!hasContent) {
            Toast.makeText(this, R.string.my_export_no_data, Toast.LENGTH_SHORT).show()
            return
        }
        val bmp = renderBitmap()
        // Q and above write through MediaStore without a file path; older versions write straight
        // to the public Pictures directory.
        val ok = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveViaMediaStore(bmp)
        } else {
            saveLegacy(bmp)
        }
        Toast.makeText(
            this,
            if (ok) R.string.my_export_saved else R.string.my_export_failed,
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun saveViaMediaStore(bmp: Bitmap): Boolean {
        return try {
            val cv = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, "journal_${DateUtil.todayKey()}.png")
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/手账")
            }
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv)
                ?: return false
            // use is inline, so the return false inside it leaves saveViaMediaStore itself, and
            // the stream is still closed.
            contentResolver.openOutputStream(uri).use { os ->
                if (os == null) return false
                bmp.compress(Bitmap.CompressFormat.PNG, 100, os)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    private fun saveLegacy(bmp: Bitmap): Boolean {
        return try {
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            if (!dir.exists()) dir.mkdirs()
            val file = File(dir, "journal_${DateUtil.todayKey()}.png")
            // FileOutputStream replaces a file of the same name, so a second save on the same day
            // overwrites the first.
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            true
        } catch (e: Exception) {
            false
        }
    }

    /** 分享到任意 App：写 cacheDir 临时文件 → FileProvider 拿 content:// URI → ACTION_SEND */
    private fun share() {
        if (!hasContent) {
            Toast.makeText(this, R.string.my_export_no_data, Toast.LENGTH_SHORT).show()
            return
        }
        val bmp = lastBitmap ?: renderBitmap()
        try {
            // The file sits in journal_share under the app cache and is rewritten on each share
            // that day.
            val dir = File(cacheDir, "journal_share").apply { mkdirs() }
            val file = File(dir, "journal_${DateUtil.todayKey()}.png")
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
            // The authority must match the FileProvider declared for this app, or getUriForFile
            // throws and the catch shows the failure toast.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "image/png"
                putExtra(Intent.EXTRA_STREAM, uri)
                // This flag lets the receiving app read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.my_export_share)))
        } catch (e: Exception) {
            Toast.makeText(this, R.string.my_export_failed, Toast.LENGTH_SHORT).show()
        }
    }
}
