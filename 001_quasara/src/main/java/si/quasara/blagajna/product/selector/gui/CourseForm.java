/*
 * Panel with a single combo box for picking a course, filled once at construction from the
 * database and starting with an empty choice. updateForm selects a course by its ordinal, and
 * getCourse reads the ordinal back.
 */
package si.quasara.blagajna.product.selector.gui;

import java.awt.FlowLayout;

import javax.swing.JPanel;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Course;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.mgwidget.MgLabel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

/**
 * Chooses the course of a shortcut from the courses of the global settings. No selection means no
 * course.
 */
public class CourseForm extends JPanel {

    private final MgComboBox courseComboBox = new MgComboBox();

    public CourseForm() {
        super(new FlowLayout(FlowLayout.LEFT));
        // The leading null entry is the no-course choice, which getCourse maps back to null.
        courseComboBox.addItem(null);
        Session session = HibernateUtils.createSession();
        // The session is closed in finally, so it is released even if loading the courses fails.
        try {
            courseComboBox.addItems(RestaurantUtils.findAvailableCourses(session));
        } finally {
            session.close();
        }
        MgLabel courseLabel = new MgLabel(I18n.i18n("CourseForm.CourseLabel", "Course:"));
        courseLabel.setLabelFor(courseComboBox);
        add(courseLabel);
        add(courseComboBox);
    }

    public void updateForm(Integer course) {
        // Clearing first leaves nothing chosen for a null or unmatched ordinal; the loop does not
        // stop, so if two courses share an ordinal the later one wins.
        courseComboBox.setSelectedItem(null);
        for (int i = 0; i < courseComboBox.getItemCount(); i++) {
            Course item = (Course) courseComboBox.getItemAt(i);
            if (item != null && course != null && item.getOrdinal() == course) {
                courseComboBox.setSelectedIndex(i);
            }
        }
    }

    /**
     * The ordinal of the chosen course, or null.
     */
    public Integer getCourse() {
        Course course = (Course) courseComboBox.getSelectedItem();
        return course == null ? null : course.getOrdinal();
    }
}
