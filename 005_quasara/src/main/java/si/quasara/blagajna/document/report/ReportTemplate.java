package si.quasara.blagajna.document.report;

import java.util.List;

/**
 * Describes the layout of a report.
 */
public class ReportTemplate
{
    /** elements of the template */
    private List<ReportTemplateElement> elements;
}
