/*
 * Writes each course returned by RestaurantUtils.findAvailableCourses as a CSV row of its ordinal
 * and name, inside a session that the finally block closes.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Course;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.common.hibernate.HibernateUtils;

public class WriteCoursesAction extends WriteAction {

	public WriteCoursesAction(CsvWriter csv) {
		super(csv);
	}

	@Override
	public void execute() throws IOException {

		Session session = HibernateUtils.createSession();

		try {

			List<Course> availableCourses = RestaurantUtils.findAvailableCourses(session);
			for (Course course : availableCourses) {
				// The course's ordinal, not a database id, is what the row carries as its key.
				csv.write(String.valueOf(course.getOrdinal()));
				csv.write(course.getName());
				csv.endRecord();
			}

		} finally {
			session.close();
		}

	}

}
