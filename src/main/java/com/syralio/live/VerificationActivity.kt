/*
 * Builds a scrolling creator-verification form in code, checks the entered identity, age, CPF,
 * phone and Pix data, and sends it with three chosen images through SyralioApi.post. onCreate
 * assembles the views and keeps references to the inputs, which submit later reads. Digit-only
 * fields are reformatted while typing by TextWatchers from mask. Images are picked through the
 * system document picker, and onActivityResult records them in selectedDocuments under their
 * request codes. Only after every check passes does submit read and Base64-encode the images, post
 * them, and on success set kyc_status to pending.
 */
package com.syralio.live

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.Base64
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle

class VerificationActivity : Activity() {
    /**
     * Keyed by picker request code (101 front, 102 back, 103 selfie) and filled by
     * onActivityResult. Picking the same slot again replaces its Uri, so size counts distinct
     * slots, and size 3 means all three keys are present.
     */
    private val selectedDocuments = LinkedHashMap<Int, Uri>()
    private lateinit var realName: EditText
    private lateinit var birth: EditText
    private lateinit var cpf: EditText
    private lateinit var phone: EditText
    private lateinit var pixType: Spinner
    private lateinit var pixValue: EditText
    private lateinit var documentStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Verificação do criador"
        val scroll = ScrollView(this).apply { setBackgroundColor(0xFF0E0915.toInt()) }
        val page = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(22.dp, 22.dp, 22.dp, 34.dp) }
        page.addView(TextView(page.context).apply {
            text = "‹  Verificação do criador"; textSize = 22f; setTextColor(Color.WHITE)
            setTypeface(typeface, Typeface.BOLD)
            setPadding(0, 0, 0, 6.dp); setOnClickListener { finish() }
        })
        page.addView(text("Obrigatória para transmitir e receber pagamentos. Usaremos estes dados para confirmar maioridade e titularidade do Pix.", 12f, 0xFFB9AFC2.toInt()))
        page.addView(label("Nome real completo"))
        realName = field("Como aparece no documento", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PERSON_NAME)
        page.addView(realName)
        page.addView(label("Data de nascimento"))
        // The length filter allows the 8 digits plus two slashes. The mask keeps the field at most
        // 8 digits, shown as DD/MM/YYYY.
        birth = field("DD/MM/AAAA", InputType.TYPE_CLASS_PHONE).apply { filters = arrayOf(InputFilter.LengthFilter(10)); addTextChangedListener(mask(this, 8, ::formatDate)) }
        page.addView(birth)
        page.addView(label("CPF do titular"))
        // 14 characters is 11 digits plus the two dots and the dash added by formatCpf.
        cpf = field("000.000.000-00", InputType.TYPE_CLASS_PHONE).apply { filters = arrayOf(InputFilter.LengthFilter(14)); addTextChangedListener(mask(this, 11, ::formatCpf)) }
        page.addView(cpf)
        page.addView(label("Celular para verificação"))
        // 15 characters fits "(00) 00000-0000": 11 digits plus the parentheses, space and dash
        // from formatPhone.
        phone = field("(00) 00000-0000", InputType.TYPE_CLASS_PHONE).apply { filters = arrayOf(InputFilter.LengthFilter(15)); addTextChangedListener(mask(this, 11, ::formatPhone)) }
        page.addView(phone)
        page.addView(label("Tipo de chave Pix"))
        pixType = spinner(); page.addView(pixType)
        page.addView(label("Chave Pix"))
        pixValue = field("seu@email.com", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        page.addView(pixValue)

        pixType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Selecting a Pix type rewrites the key field right away, so the field shows which key
            // submit will use.
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = updatePix(position)
            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        page.addView(label("Fotos necessárias"))
        page.addView(documentButton("▣  Frente do documento", 101))
        page.addView(documentButton("▣  Verso do documento", 102))
        page.addView(documentButton("🤳  Selfie segurando o documento", 103))
        documentStatus = text("Nenhum documento selecionado", 11f, 0xFFFFC447.toInt()).also { page.addView(it) }
        page.addView(Button(page.context).apply {
            text = "ENVIAR PARA ANÁLISE"; setTextColor(Color.WHITE); background = rounded(0xFF5B3278.toInt(), 18f)
            setPadding(10.dp, 12.dp, 10.dp, 12.dp)
            layoutParams = LinearLayout.LayoutParams(-1, 58.dp).apply { topMargin = 18.dp }
            setOnClickListener { submit() }
        })
        page.addView(text("Privacidade: as fotos são enviadas ao armazenamento protegido da Central Syralio. Somente administradores autenticados podem abrir os documentos mediante justificativa, e todo acesso fica registrado na auditoria.", 10f, 0xFF897D91.toInt()).apply { setPadding(2.dp, 18.dp, 2.dp, 0) })
        scroll.addView(page); setContentView(scroll)
    }

    /**
     * Positions follow the spinner's item order: 0 e-mail, 1 phone, 2 CPF. For phone and CPF the
     * text copied is only for display, because submit takes the key from phoneDigits or cpfDigits
     * instead of pixValue.
     */
    private fun updatePix(position: Int) {
        when (position) {
            1 -> { pixValue.setText(phone.text); pixValue.hint = "Usaremos o celular informado acima"; pixValue.isEnabled = false }
            2 -> { pixValue.setText(cpf.text); pixValue.hint = "Usaremos o CPF informado acima"; pixValue.isEnabled = false }
            else -> { pixValue.text.clear(); pixValue.hint = "seu@email.com"; pixValue.isEnabled = true; pixValue.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS or InputType.TYPE_CLASS_TEXT }
        }
    }

    private fun documentButton(caption: String, request: Int) = Button(this).apply {
        text = caption; isAllCaps = false; setTextColor(Color.WHITE); background = rounded(0xFF553070.toInt(), 18f)
        layoutParams = LinearLayout.LayoutParams(-1, 54.dp).apply { bottomMargin = 8.dp }
        // The request code passed here is how onActivityResult knows which slot the chosen image
        // fills.
        setOnClickListener { this@VerificationActivity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT).apply { type = "image/*"; addCategory(Intent.CATEGORY_OPENABLE) }, request) }
    }

    @Deprecated("Deprecated in Android") override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores cancelled picks and results for request codes other than the three document
        // slots.
        if (resultCode != RESULT_OK || requestCode !in 101..103) return
        val uri = data?.data ?: return
        selectedDocuments[requestCode] = uri
        // Tries to keep read access to the Uri. A failure is swallowed, and the Uri is still
        // stored.
        runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        documentStatus.text = "${selectedDocuments.size} de 3 imagens selecionadas • prontas para envio protegido"
    }

    /**
     * Reads the whole image into memory and returns it as single-line Base64. A missing stream
     * throws IllegalStateException, and a file over 8 MiB (8 * 1024 * 1024 bytes) fails the
     * require with IllegalArgumentException. submit catches both.
     */
    private fun encodeDocument(uri: Uri): String {
        val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
            ?: throw IllegalStateException("Foto indisponível")
        require(bytes.size <= 8 * 1024 * 1024)
        return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    /**
     * Inserts slashes by digit count. For example, "1203" gives "12/03" and "12031990" gives
     * "12/03/1990".
     */
    private fun formatDate(d: String) = when { d.length <= 2 -> d; d.length <= 4 -> "${d.take(2)}/${d.drop(2)}"; else -> "${d.take(2)}/${d.substring(2,4)}/${d.drop(4)}" }
    /**
     * For example, "12345678901" becomes "123.456.789-01".
     */
    private fun formatCpf(d: String) = buildString { d.forEachIndexed { i, c -> if (i == 3 || i == 6) append('.'); if (i == 9) append('-'); append(c) } }
    /**
     * For example, "11987654321" becomes "(11) 98765-4321". Fewer digits give a partial mask such
     * as "(11) 9".
     */
    private fun formatPhone(d: String) = buildString { d.forEachIndexed { i, c -> if(i==0) append('('); if(i==2) append(") "); if(i==7) append('-'); append(c) } }
    private fun digits(s: String) = s.filter { it.isDigit() }
    private fun mask(max: Int, formatter: (String) -> String) = mask(null, max, formatter)

    /**
     * Strips the text to at most max digits and reformats it. The watcher removes itself before
     * setText, because otherwise the write would call afterTextChanged again on every edit. It
     * then moves the cursor to the end and adds itself back. If the text is already formatted, it
     * returns early.
     */
    private fun mask(target: EditText?, max: Int, formatter: (String) -> String): TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            val view = target ?: return
            val value = s?.toString().orEmpty()
            val cleaned = digits(value).take(max)
            val result = formatter(cleaned)
            if (result == value) return
            view.removeTextChangedListener(this)
            view.setText(result)
            view.setSelection(result.length)
            view.addTextChangedListener(this)
        }
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    }

    private fun submit() {
        // Trims the name and collapses runs of whitespace, so the two-word check below counts real
        // words.
        val name = realName.text.toString().trim().replace(Regex("\\s+"), " ")
        val cpfDigits = digits(cpf.text.toString()); val phoneDigits = digits(phone.text.toString())
        val dateDigits = digits(birth.text.toString()).take(8); val date = formatDate(dateDigits)
        // Writes normalized, masked values back into the fields before any check, so the user sees
        // exactly what gets validated.
        birth.setText(date); cpf.setText(formatCpf(cpfDigits.take(11))); phone.setText(formatPhone(phoneDigits.take(11)))
        // error returns Unit, so "return error(...)" stops submit at the first failing check in
        // this order: name, date, age, CPF, phone, Pix e-mail, photos.
        if (name.split(" ").size < 2) return error(realName, "Informe o nome completo igual ao documento")
        val parsedDate = runCatching {
            // STRICT resolution with "uuuu" rejects dates that do not exist, such as 31/02/2000.
            // An incomplete date like "12/03" also fails to parse.
            LocalDate.parse(date, DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT))
        }.getOrElse { return error(birth, "Use uma data válida no formato DD/MM/AAAA") }
        // Period.between counts whole years, so someone born on 15/06/2007 stays under 18 until
        // 15/06/2025.
        if (parsedDate.isAfter(LocalDate.now()) || Period.between(parsedDate, LocalDate.now()).years < 18)
            return error(birth, "É necessário ter 18 anos ou mais")
        if (!validCpf(cpfDigits)) return error(cpf, "CPF inválido")
        if (phoneDigits.length != 11) return error(phone, "Informe um celular com DDD e 11 dígitos")
        // The array order has to match the spinner labels, because the selected position indexes
        // straight into it.
        val type = arrayOf("email", "celular", "cpf")[pixType.selectedItemPosition]
        val key = when (type) { "celular" -> phoneDigits; "cpf" -> cpfDigits; else -> pixValue.text.toString().trim() }
        if (type == "email" && !Patterns.EMAIL_ADDRESS.matcher(key).matches()) return error(pixValue, "Informe um e-mail válido para a chave Pix")
        if (selectedDocuments.size < 3) return Toast.makeText(this, "Selecione as três fotos necessárias", Toast.LENGTH_LONG).show()

        val prefs = getSharedPreferences("syralio", MODE_PRIVATE)
        // Only a hint of the key is built for sending. An e-mail is masked, and a phone or CPF key
        // is reduced to "final" plus its last four digits.
        val hint = when (type) { "email" -> maskEmail(key); "celular" -> "final " + phoneDigits.takeLast(4); else -> "final " + cpfDigits.takeLast(4) }
        // getValue cannot fail here because the size check above guarantees keys 101, 102 and 103.
        // Any read or size failure aborts the whole submission and asks the user to pick the
        // photos again.
        val documentFields = try {
            mapOf(
                "file_frente" to encodeDocument(selectedDocuments.getValue(101)),
                "file_verso" to encodeDocument(selectedDocuments.getValue(102)),
                "file_selfie" to encodeDocument(selectedDocuments.getValue(103))
            )
        } catch (exception: Exception) {
            Toast.makeText(this, "Não foi possível ler uma das fotos. Selecione novamente.", Toast.LENGTH_LONG).show();
            return
        }
        // Of the CPF and phone, only the last four digits are included. The account e-mail comes
        // from preferences and falls back to empty when it is absent.
        val fields = mutableMapOf(
            "email" to prefs.getString("email", "").orEmpty(), "real_name" to name, "birth" to date,
            "cpf_last4" to cpfDigits.takeLast(4), "phone_last4" to phoneDigits.takeLast(4),
            "pix_type" to type, "pix_key_hint" to hint, "documents" to "3"
        ).apply { putAll(documentFields) }
        SyralioApi.post(this, "verification", fields) { ok, message ->
            if (ok) {
                // Setting kyc_status to pending happens only when the callback reports success. On
                // failure, the message the API returned is shown.
                prefs.edit().putString("kyc_status", "pending").apply()
                AlertDialog.Builder(this).setTitle("Solicitação recebida").setMessage("Seus dados foram enviados para análise da equipe Syralio. Você receberá um aviso após a decisão.").setPositiveButton("Concluir") { _, _ -> finish() }.show()
            } else Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun maskEmail(s: String): String {
        val at = s.indexOf('@'); return if (at <= 1) s else s.take(1) + "***" + s.substring(at)
    }

    private fun validCpf(d: String): Boolean {
        // A CPF made of one repeated digit would pass both check digits, so it is rejected before
        // the arithmetic.
        if (d.length != 11 || d.toSet().size == 1) return false
        // Mod-11 check digit over the first `end` digits
        fun check(end: Int): Int { var sum = 0; for (i in 0 until end) sum += (d[i] - '0') * (end + 1 - i); val r = 11 - sum % 11; return if (r >= 10) 0 else r }
        // The first check weights digits 0..8 from 10 down to 2. A remainder of 0 or 1 gives 11 or
        // 10, which becomes 0, and a remainder of 5 gives 6. The second check adds digit 9 and
        // uses weights 11 down to 2.
        return check(9) == d[9] - '0' && check(10) == d[10] - '0'
    }

    /**
     * Marks the field with the message, focuses it and also shows a toast.
     */
    private fun error(field: EditText, message: String) { field.error = message; field.requestFocus(); Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    private fun spinner() = Spinner(this).apply {
        adapter = object : ArrayAdapter<String>(this@VerificationActivity, android.R.layout.simple_spinner_item, arrayOf("Pix por e-mail", "Pix por celular", "Pix por CPF")) {
            // Only the collapsed view gets white text. The dropdown rows keep the adapter's
            // default look.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
                (super.getView(position, convertView, parent) as TextView).apply { setTextColor(Color.WHITE) }
        }
        background = rounded(0xFF24192D.toInt(), 17f); layoutParams = LinearLayout.LayoutParams(-1, 54.dp)
    }
    private fun field(hintText: String, type: Int) = EditText(this).apply { hint = hintText; setHintTextColor(0xFF998DA1.toInt()); setTextColor(Color.WHITE); textSize = 15f; inputType = type; setSingleLine(true); background = rounded(0xFF24192D.toInt(), 17f); setPadding(16.dp, 0, 16.dp, 0); layoutParams = LinearLayout.LayoutParams(-1, 54.dp) }
    private fun label(value: String) = text(value, 12f, Color.WHITE).apply { setTypeface(typeface, Typeface.BOLD); setPadding(2.dp, 16.dp, 2.dp, 7.dp) }
    private fun text(value: String, size: Float, color: Int) = TextView(this).apply { text = value; textSize = size; setTextColor(color); gravity = Gravity.START }
    private fun rounded(color: Int, radius: Float) = GradientDrawable().apply { setColor(color); cornerRadius = radius.dp.toFloat() }
    /**
     * Int.dp truncates to whole pixels for sizes and padding. Float.dp keeps the fraction for
     * corner radii.
     */
    private val Int.dp get() = (this * resources.displayMetrics.density).toInt(); private val Float.dp get() = this * resources.displayMetrics.density
}
