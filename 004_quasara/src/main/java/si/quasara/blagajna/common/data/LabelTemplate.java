/*
 * Persists a named label template: its type, a sheet format, the template text, and a full set of
 * layout values plus a font size. The layout integers are stored on the entity rather than read
 * from the format. This lets a CUSTOM format carry dimensions that LabelSheetFormat itself refuses
 * to give. The short constructor sets the format to CUSTOM and delegates to the full one. The full
 * constructor passes the name and true to NamedEntity and copies every value without checks.
 */
package si.quasara.blagajna.common.data;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import si.quasara.common.data.NamedEntity;

@Entity
public class LabelTemplate extends NamedEntity {

  /**
   * The id is a Long, but its column is declared int4, so generated values must fit a 32-bit
   * integer column.
   */
  @Id
  @GeneratedValue(generator = "mggenerator")
  @Column(columnDefinition = "int4")
  private Long id;

  /**
   * Stored by constant name, so renaming a LabelTemplateType constant breaks the match with
   * existing rows.
   */
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  private LabelTemplateType type;

  /**
   * Also stored by name, so renaming a LabelSheetFormat constant breaks the match with existing
   * rows in the same way.
   */
  @Basic(optional = false)
  @Enumerated(EnumType.STRING)
  private LabelSheetFormat format;

  /**
   * Mapped to a text column and required to be non-null.
   */
  @Column(columnDefinition = "text", nullable = false)
  private String template;

  /**
   * The column names are spelled out, so they stay fixed even if a field is renamed.
   */
  @Column(name = "paperWidth", nullable = false)
  private int paperWidth;

  @Column(name = "paperHeight", nullable = false)
  private int paperHeight;

  @Column(name = "labelsPerRow", nullable = false)
  private int labelsPerRow;

  @Column(name = "rowsPerPage", nullable = false)
  private int rowsPerPage;

  @Column(name = "horizontalGap", nullable = false)
  private int horizontalGap;

  @Column(name = "verticalGap", nullable = false)
  private int verticalGap;

  @Column(name = "topBorder", nullable = false)
  private int topBorder;

  @Column(name = "leftBorder", nullable = false)
  private int leftBorder;

  @Column(name = "bottomBorder", nullable = false)
  private int bottomBorder;

  @Column(name = "rightBorder", nullable = false)
  private int rightBorder;

  @Column(name = "fontSize", nullable = false)
  private int fontSize;

  /**
   * No-argument constructor for JPA. Type, format and template stay null and every layout value
   * stays zero until set.
   */
  public LabelTemplate() {
  }

  /**
   * Used for templates without a predefined sheet: the format becomes CUSTOM and the caller
   * supplies every dimension.
   */
  public LabelTemplate(LabelTemplateType type, String name, String template, int paperWidth, int paperHeight, int labelsPerRow, int rowsPerPage, int horizontalGap, int verticalGap, int topBorder, int leftBorder, int bottomBorder, int rightBorder, int fontSize) {
    this(type, LabelSheetFormat.CUSTOM, name, template, paperWidth, paperHeight, labelsPerRow, rowsPerPage, horizontalGap, verticalGap, topBorder, leftBorder, bottomBorder, rightBorder, fontSize);
  }

  /**
   * The layout values are stored as given and are not compared with the chosen format's own
   * values.
   */
  public LabelTemplate(LabelTemplateType type, LabelSheetFormat format, String name, String template, int paperWidth, int paperHeight, int labelsPerRow, int rowsPerPage, int horizontalGap, int verticalGap, int topBorder, int leftBorder, int bottomBorder, int rightBorder, int fontSize) {
    super(name, true);
    this.type = type;
    this.format = format;
    this.template = template;
    this.paperWidth = paperWidth;
    this.paperHeight = paperHeight;
    this.labelsPerRow = labelsPerRow;
    this.rowsPerPage = rowsPerPage;
    this.horizontalGap = horizontalGap;
    this.verticalGap = verticalGap;
    this.topBorder = topBorder;
    this.leftBorder = leftBorder;
    this.bottomBorder = bottomBorder;
    this.rightBorder = rightBorder;
    this.fontSize = fontSize;
  }

  public LabelTemplateType getType() {
    return type;
  }

  public void setType(LabelTemplateType type) {
    this.type = type;
  }

  public LabelSheetFormat getFormat() {
    return format;
  }

  /**
   * Setting a format leaves the stored layout values unchanged.
   */
  public void setFormat(LabelSheetFormat format) {
    this.format = format;
  }

  public String getTemplate() {
    return template;
  }

  public void setTemplate(String template) {
    this.template = template;
  }

  public int getPaperWidth() {
    return paperWidth;
  }

  public void setPaperWidth(int paperWidth) {
    this.paperWidth = paperWidth;
  }

  public int getPaperHeight() {
    return paperHeight;
  }

  public void setPaperHeight(int paperHeight) {
    this.paperHeight = paperHeight;
  }

  public int getLabelsPerRow() {
    return labelsPerRow;
  }

  public void setLabelsPerRow(int labelsPerRow) {
    this.labelsPerRow = labelsPerRow;
  }

  public int getRowsPerPage() {
    return rowsPerPage;
  }

  public void setRowsPerPage(int rowsPerPage) {
    this.rowsPerPage = rowsPerPage;
  }

  public int getHorizontalGap() {
    return horizontalGap;
  }

  public void setHorizontalGap(int horizontalGap) {
    this.horizontalGap = horizontalGap;
  }

  public int getVerticalGap() {
    return verticalGap;
  }

  public void setVerticalGap(int verticalGap) {
    this.verticalGap = verticalGap;
  }

  public int getTopBorder() {
    return topBorder;
  }

  public void setTopBorder(int topBorder) {
    this.topBorder = topBorder;
  }

  public int getLeftBorder() {
    return leftBorder;
  }

  public void setLeftBorder(int leftBorder) {
    this.leftBorder = leftBorder;
  }

  public int getBottomBorder() {
    return bottomBorder;
  }

  public void setBottomBorder(int bottomBorder) {
    this.bottomBorder = bottomBorder;
  }

  public int getRightBorder() {
    return rightBorder;
  }

  public void setRightBorder(int rightBorder) {
    this.rightBorder = rightBorder;
  }

  public int getFontSize() {
    return fontSize;
  }

  /**
   * Stored like the layout values and never checked, so zero or negative sizes are accepted.
   */
  public void setFontSize(int fontSize) {
    this.fontSize = fontSize;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }
}
