/*
 * Holds one terminal application's identifier and label, both fixed at construction. Brands keeps
 * lists of these.
 */
package com.velneria.timapi;

/**
 * Terminal supported application.
 */
public class Application {
    private final String aid;
    private final String label;

    /**
     * @param aid   terminal application identifier
     * @param label terminal application label
     */
    public Application(String aid, String label) {
        this.aid = aid;
        this.label = label;
    }

    public String getAid() {
        return aid;
    }

    public String getLabel() {
        return label;
    }

    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(this.getClass().getCanonicalName()).append('(');
        // Both values are wrapped in single quotes, so a null field prints as 'null'.
        sb.append("aid='").append(aid).append('\'');
        sb.append(" label='").append(label).append('\'');
        sb.append(')');
        return sb.toString();
    }
}
