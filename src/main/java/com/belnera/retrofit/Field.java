/*
 * Form field definition with id, type, name, a settings string, sort order and a built-in section
 * flag.
 */
package com.belnera.retrofit;

public class Field {
    public int id;
    public String type;
    public String name;
    public String settings;
    public int order;
    public boolean sectionIsBuiltIn;
}
