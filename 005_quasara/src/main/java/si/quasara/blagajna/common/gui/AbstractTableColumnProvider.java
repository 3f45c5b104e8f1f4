/*
 * Base for table column descriptions: a name, header title, value class, renderer, editor, default
 * visibility and sort order fixed by the constructors, plus flags set later through chainable
 * make... methods or plain setters. The shorter constructors all delegate to the seven-argument
 * one and fill in defaults. Editability starts true exactly when an editor is supplied. setData
 * and cellClicked do nothing, so a subclass must override them to accept edits or react to clicks.
 * equals and hashCode cover all twelve fields.
 */
package si.quasara.blagajna.common.gui;

import java.awt.Point;

import javax.swing.SortOrder;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Modifying default behaviour of TableColumnProvider, see getters.
 */
public abstract class AbstractTableColumnProvider implements TableColumnProvider {
    private String name;
    private String title;
    private Class dataClass;
    private TableCellRenderer renderer;
    private TableCellEditor editor;
    private boolean editable;
    private boolean visibleByDefault;
    private SortOrder sortOrder;
    private boolean showRepeatedValuesAsBlank;
    private boolean privacyProtected;
    private boolean summable;
    /**
     * Columns are resizable until makeFixedWidth is called; the other flags start false.
     */
    private boolean resizable = true;

    /**
     * For example, (name, title, cls) ends up with no renderer, no editor, visible by default and
     * no sort order.
     */
    public AbstractTableColumnProvider(String name, String title, Class dataClass) {
        this(name, title, dataClass, null);
    }

    public AbstractTableColumnProvider(String name, String title, Class dataClass, TableCellRenderer renderer) {
        this(name, title, dataClass, renderer, true);
    }

    public AbstractTableColumnProvider(String name, String title, Class dataClass, TableCellRenderer renderer, boolean visibleByDefault) {
        this(name, title, dataClass, renderer, visibleByDefault, null);
    }

    /**
     * Takes a sort order in place of the visibility flag and keeps the column visible.
     */
    public AbstractTableColumnProvider(String name, String title, Class dataClass, TableCellRenderer renderer, SortOrder sortOrder) {
        this(name, title, dataClass, renderer, true, sortOrder);
    }

    public AbstractTableColumnProvider(String name, String title, Class dataClass, TableCellRenderer renderer, boolean visibleByDefault, SortOrder sortOrder) {
        this(name, title, dataClass, renderer, null, visibleByDefault, sortOrder);
    }

    public AbstractTableColumnProvider(String name, String title, Class dataClass, TableCellRenderer renderer, TableCellEditor editor, boolean visibleByDefault, SortOrder sortOrder) {
        this.name = name;
        this.title = title;
        this.dataClass = dataClass;
        this.renderer = renderer;
        this.editor = editor;
        // Derived only here: a later setEditor does not change editability, and setEditable can
        // override it either way.
        this.editable = editor != null;
        this.visibleByDefault = visibleByDefault;
        this.sortOrder = sortOrder;
    }

    public String getName() {
        return name;
    }

    /**
     * Header title.
     */
    public String getTitle() {
        return title;
    }

    public Class getDataClass() {
        return dataClass;
    }

    public TableCellRenderer getRenderer() {
        return renderer;
    }

    /**
     * Ignores the row and the object, so every cell in the column gets the same answer; a subclass
     * can override it for per-row rules.
     */
    public boolean isCellEditable(int rowIndex, Object object) {
        return editable;
    }

    /**
     * The make... methods return this so they chain, e.g. new
     * MyColumn(...).makeEditable().makeSummable().
     */
    public AbstractTableColumnProvider makeEditable() {
        return setEditable(true);
    }

    /**
     * Default is true only if an editor is provided.
     */
    public boolean isEditable() {
        return editable;
    }

    public AbstractTableColumnProvider setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    public TableCellEditor getEditor() {
        return editor;
    }

    public boolean isVisibleByDefault() {
        return visibleByDefault;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

    /**
     * Values entered in the table are dropped here unless a subclass stores them.
     */
    public void setData(int rowIndex, Object object, Object data) {
        // DO NOTHING
    }

    /**
     * Default is false.
     */
    public boolean isShowRepeatedValuesAsBlank() {
        return showRepeatedValuesAsBlank;
    }

    public void setShowRepeatedValuesAsBlank(boolean showRepeatedValuesAsBlank) {
        this.showRepeatedValuesAsBlank = showRepeatedValuesAsBlank;
    }

    public boolean isPrivacyProtected() {
        return privacyProtected;
    }

    public void setPrivacyProtected(boolean privacyProtected) {
        this.privacyProtected = privacyProtected;
    }

    /**
     * No-op hook for subclasses that react to clicks.
     */
    public void cellClicked(int row, Object object, Point clickPoint) {
    }

    public boolean isResizable() {
        return resizable;
    }

    /**
     * Sets this column to have fixed size. By default all columns are freely sizable, but a column can be set to fixed
     * size with this method.
     */
    public AbstractTableColumnProvider makeFixedWidth() {
        resizable = false;
        return this;
    }

    /**
     * Default is false.
     */
    public boolean isSummable() {
        return summable;
    }

    public AbstractTableColumnProvider makeSummable() {
        summable = true;
        return this;
    }

    /**
     * To be invisible by default.
     */
    public AbstractTableColumnProvider makeInvisibleByDefault() {
        visibleByDefault = false;
        return this;
    }

    /**
     * Unlike the make... methods, these setters return void and cannot be chained.
     */
    public void setSortOrder(SortOrder sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setRenderer(TableCellRenderer renderer) {
        this.renderer = renderer;
    }

    public void setEditor(TableCellEditor editor) {
        this.editor = editor;
    }

    /**
     * Uses instanceof rather than the exact class, so instances of different subclasses with equal
     * fields compare equal; renderer and editor are compared with their own equals.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AbstractTableColumnProvider)) return false;

        AbstractTableColumnProvider that = (AbstractTableColumnProvider) o;

        if (editable != that.editable) return false;
        if (privacyProtected != that.privacyProtected) return false;
        if (resizable != that.resizable) return false;
        if (showRepeatedValuesAsBlank != that.showRepeatedValuesAsBlank) return false;
        if (summable != that.summable) return false;
        if (visibleByDefault != that.visibleByDefault) return false;
        if (dataClass != null ? !dataClass.equals(that.dataClass) : that.dataClass != null) return false;
        if (editor != null ? !editor.equals(that.editor) : that.editor != null) return false;
        if (name != null ? !name.equals(that.name) : that.name != null) return false;
        if (renderer != null ? !renderer.equals(that.renderer) : that.renderer != null) return false;
        if (sortOrder != that.sortOrder) return false;
        if (title != null ? !title.equals(that.title) : that.title != null) return false;

        return true;
    }

    /**
     * Combines the same fields as equals with a factor of 31, so equal columns hash alike; since
     * setters change these fields, a column must not be modified while it is a key in a hash-based
     * collection.
     */
    public int hashCode() {
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (title != null ? title.hashCode() : 0);
        result = 31 * result + (dataClass != null ? dataClass.hashCode() : 0);
        result = 31 * result + (renderer != null ? renderer.hashCode() : 0);
        result = 31 * result + (editor != null ? editor.hashCode() : 0);
        result = 31 * result + (editable ? 1 : 0);
        result = 31 * result + (visibleByDefault ? 1 : 0);
        result = 31 * result + (sortOrder != null ? sortOrder.hashCode() : 0);
        result = 31 * result + (showRepeatedValuesAsBlank ? 1 : 0);
        result = 31 * result + (privacyProtected ? 1 : 0);
        result = 31 * result + (summable ? 1 : 0);
        result = 31 * result + (resizable ? 1 : 0);
        return result;
    }
}
