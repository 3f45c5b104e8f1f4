/*
 * Pairs a course number with the set of preparation lines that belong to it. The set reference is
 * stored and returned as given.
 */
package si.quasara.blagajna.order;

import java.util.Set;

import si.quasara.blagajna.order.data.PreparationLine;

public class CourseAndPreparationLines {

	private Integer course;
	private Set<PreparationLine> preparationLines;
	
	public CourseAndPreparationLines(Integer course, Set<PreparationLine> preparationLines) {
		this.course = course;
		this.preparationLines = preparationLines;
	}

	public Integer getCourse() {
		return course;
	}

	public Set<PreparationLine> getPreparationLines() {
		return preparationLines;
	}
	
}
