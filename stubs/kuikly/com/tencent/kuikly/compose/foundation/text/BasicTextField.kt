// Stands in for the Kuikly framework: text fields, here an EditText inside the decoration box.
package com.tencent.kuikly.compose.foundation.text

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.widget.EditText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import com.tencent.kuikly.compose.Node
import com.tencent.kuikly.compose.applyTextStyle
import com.tencent.kuikly.compose.foundation.layout.Box
import com.tencent.kuikly.compose.foundation.layout.fillMaxWidth
import com.tencent.kuikly.compose.ui.Modifier
import com.tencent.kuikly.compose.ui.focus.FocusChangedElement
import com.tencent.kuikly.compose.ui.focus.FocusState
import com.tencent.kuikly.compose.ui.graphics.Brush
import com.tencent.kuikly.compose.ui.graphics.Color
import com.tencent.kuikly.compose.ui.graphics.SolidColor
import com.tencent.kuikly.compose.ui.text.TextRange
import com.tencent.kuikly.compose.ui.text.TextStyle
import com.tencent.kuikly.compose.ui.text.input.KeyboardType
import com.tencent.kuikly.compose.ui.text.input.TextFieldValue

/**
 * Only the keyboard type is held here, whereas Compose's KeyboardOptions also carries
 * capitalization, auto-correct and IME action.
 */
class KeyboardOptions(val keyboardType: KeyboardType = KeyboardType.Text)

@Composable
fun BasicTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = TextStyle(),
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions(),
    cursorBrush: Brush = SolidColor(Color.Black),
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) {
    // In both overloads cursorBrush is ignored, so the EditText draws its own cursor, unlike
    // Compose, which paints the cursor with that brush. This String overload passes a null
    // selection, so when the caller changes the text the cursor moves to its end, whereas
    // Compose's String overload keeps the last selection.
    TextField(value, null, { text, _ -> onValueChange(text) }, modifier, enabled, textStyle, singleLine, keyboardOptions, decorationBox)
}

@Composable
fun BasicTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    textStyle: TextStyle = TextStyle(),
    singleLine: Boolean = false,
    keyboardOptions: KeyboardOptions = KeyboardOptions(),
    cursorBrush: Brush = SolidColor(Color.Black),
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) {
    TextField(value.text, value.selection, { text, selection -> onValueChange(TextFieldValue(text, selection)) },
        modifier, enabled, textStyle, singleLine, keyboardOptions, decorationBox)
}

private class FieldFocus(override val isFocused: Boolean) : FocusState

private class FieldEditText(context: Context) : EditText(context) {
    /** True while the field shows the caller's text, which is no edit. */
    var syncing = false
}

/**
 * The modifier goes on a Box around the decoration; the EditText stands where the decoration calls
 * innerTextField. Every edit is reported through [onEdit] and forces a recomposition, after which
 * the EditText shows [text] again, so a caller that rejects or rewrites an edit is obeyed.
 */
@Composable
private fun TextField(
    text: String,
    selection: TextRange?,
    onEdit: (String, TextRange) -> Unit,
    modifier: Modifier,
    enabled: Boolean,
    textStyle: TextStyle,
    singleLine: Boolean,
    keyboardOptions: KeyboardOptions,
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit,
) {
    val latestOnEdit by rememberUpdatedState(onEdit)
    val edits = remember { mutableIntStateOf(0) }
    val focusCallbacks = modifier.elements.filterIsInstance<FocusChangedElement>()
    Box(modifier) {
        decorationBox {
            Node({ FieldEditText(it).apply { isSaveEnabled = false } }, Modifier.fillMaxWidth(), update = { host ->
                set(textStyle) { applyTextStyle(this, it, host) }
                set(enabled) { isEnabled = it }
                set(singleLine to keyboardOptions.keyboardType) { (single, type) ->
                    isSingleLine = single
                    inputType = when (type) {
                        KeyboardType.Number -> InputType.TYPE_CLASS_NUMBER
                        KeyboardType.Phone -> InputType.TYPE_CLASS_PHONE
                        KeyboardType.Text -> InputType.TYPE_CLASS_TEXT or
                            (if (single) 0 else InputType.TYPE_TEXT_FLAG_MULTI_LINE)
                    }
                }
                set(focusCallbacks) { callbacks ->
                    onFocusChangeListener = if (callbacks.isEmpty()) null else android.view.View.OnFocusChangeListener { _, focused ->
                        host.guard { callbacks.forEach { it.onFocusChanged(FieldFocus(focused)) } }
                    }
                }
                init {
                    addTextChangedListener(object : TextWatcher {
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
                        override fun afterTextChanged(s: Editable) {
                            if (syncing) return
                            edits.intValue++
                            host.guard { latestOnEdit(s.toString(), TextRange(selectionStart, selectionEnd)) }
                        }
                    })
                }
                set(Triple(text, selection, edits.intValue)) { (shown, range, _) ->
                    val end = shown.length
                    if (getText().toString() != shown) {
                        syncing = true
                        setText(shown)
                        syncing = false
                        if (range == null) setSelection(end)
                    }
                    if (range != null) setSelection(range.start.coerceIn(0, end), range.end.coerceIn(0, end))
                }
            })
        }
    }
}
