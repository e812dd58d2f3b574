package com.solvenix.support;

/** mix in a value change detector onto other form fiels such as EditText, CheckBox or anything else
 * that needs a value change detector */
interface ModifiedField {
    /** Returns true if the value of the field has changed in value. */
    public boolean isModified();
    /** call this method to ensure that {@link #isModified} returns false until the value is changed */
    public void markClean();

    /**
     * Lets a form switch input on or off without knowing the concrete field type.
     */
    public void setEnableEdit(boolean status);

}
