package com.bralaza.app

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner

import androidx.recyclerview.widget.RecyclerView

/**
 * Editable rows of products heard in one bulk recording; each edit is written straight back to
 * its BulkItem, so getValidItems always returns what the rows show.
 */
class BulkVoiceAdapter(
    private val items: MutableList<BulkItem>
) : RecyclerView.Adapter<BulkVoiceAdapter.ViewHolder>() {

    data class BulkItem(
        var name: String = "",
        var price: String = "",
        var qty: String = "",
        var unit: String = ""
    )

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val etName   : EditText    = itemView.findViewById(R.id.etVoiceName)
        val etPrice  : EditText    = itemView.findViewById(R.id.etVoicePrice)
        val etQty    : EditText    = itemView.findViewById(R.id.etVoiceQty)
        val spUnit   : Spinner     = itemView.findViewById(R.id.spinnerVoiceUnit)
        val btnDelete: ImageButton = itemView.findViewById(R.id.btnVoiceDelete)
        // The row's current watchers, removed before a recycled row is bound to another item.
        val watchers = mutableListOf<Pair<EditText, TextWatcher>>()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val holder = ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_voice_product_card, parent, false)
        )
        holder.spUnit.adapter = ArrayAdapter(
            parent.context, android.R.layout.simple_spinner_dropdown_item, UnitHelper.UNITS
        )
        return holder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // A recycled row still carries the previous item's watchers. If they stayed, the setText
        // calls below would write this item's text into that item.
        holder.watchers.forEach { (field, watcher) -> field.removeTextChangedListener(watcher) }
        holder.watchers.clear()

        // setText runs before the new watcher is added, so filling the field does not write back
        // to the item.
        bindField(holder, holder.etName, item.name) { item.name = it }
        bindField(holder, holder.etPrice, item.price) { item.price = it }
        bindField(holder, holder.etQty, item.qty) { item.qty = it }

        // A unit the parser did not recognise falls back to the first one, pcs.
        holder.spUnit.onItemSelectedListener = null
        holder.spUnit.setSelection(UnitHelper.UNITS.indexOf(item.unit).coerceAtLeast(0))
        holder.spUnit.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // UNITS backs the spinner, so pos always indexes it.
                item.unit = UnitHelper.UNITS[pos]
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        holder.btnDelete.setOnClickListener {
            // The position is read at click time, since earlier deletions shift rows. NO_POSITION,
            // for a row already being removed, is ignored so one tap cannot delete twice.
            val index = holder.bindingAdapterPosition
            if (index != RecyclerView.NO_POSITION) {
                items.removeAt(index)
                notifyItemRemoved(index)
            }
        }
    }

    private fun bindField(holder: ViewHolder, field: EditText, value: String, onChange: (String) -> Unit) {
        field.setText(value)
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { onChange(s?.toString() ?: "") }
        }
        field.addTextChangedListener(watcher)
        holder.watchers.add(field to watcher)
    }

    /** Appends a blank row for the user to fill in. */
    fun addEmptyItem() {
        items.add(BulkItem(unit = UnitHelper.UNITS.first()))
        // The new row goes at the end with the first unit selected.
        notifyItemInserted(items.size - 1)
    }

    /** The rows that have a product name, trimmed; the others are not saved. */
    fun getValidItems(): List<BulkItem> =
        items.filter { it.name.isNotBlank() }.map { it.copy(name = it.name.trim()) }
}
