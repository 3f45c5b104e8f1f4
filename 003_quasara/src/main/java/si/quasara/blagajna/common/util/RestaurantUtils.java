/*
 * Static helpers that read the course settings from GlobalSettings.
 */
package si.quasara.blagajna.common.util;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Course;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;

/**
 * Serving orders in courses, as the global settings set it up.
 */
public class RestaurantUtils {

	/**
	 * There are no instances; only the static methods are used.
	 */
	private RestaurantUtils() {
	}

	public static boolean isUsingCourses() {
		return GlobalSettings.getInstance().isCoursesEnabled();
	}

	/**
	 * Each course's ordinal is its index in the settings list. For example, ["Starter", "Main"]
	 * gives Course(0, "Starter") and Course(1, "Main"). An empty list gives no courses.
	 */
	public static List<Course> findAvailableCourses(Session session) {
		List<Course> courses = new ArrayList<Course>();
		List<String> names = GlobalSettings.getInstance(session).getCourses();
		for (int i = 0; i < names.size(); i++) {
			courses.add(new Course(i, names.get(i)));
		}
		return courses;
	}
}
