/*
 * Describes one input field by its name, label text, keyboard type and hint; fieldType starts as
 * "editText", and values stays null until a caller sets it.
 */
package com.galrinex;

public class ActionField {
    public String fieldType = "editText";
    public String fieldName;
    public String fieldText;
    public String keyboardType;
    public String textHint;
    public String[] values;
    
    public ActionField(String _fieldName,String _fieldText,String _keyboardType,String _hint){
        fieldName = _fieldName;
        fieldText = _fieldText;
        keyboardType = _keyboardType;
        textHint = _hint;
    }
}
