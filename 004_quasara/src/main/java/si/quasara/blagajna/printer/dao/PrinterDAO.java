/*
 * Data access for Printer entities in one Hibernate session; each getInstance call returns a new
 * DAO that has only the operations of its named-and-described base class.
 */
package si.quasara.blagajna.printer.dao;

import org.hibernate.Session;

import si.quasara.blagajna.printer.data.Printer;
import si.quasara.common.dao.NamedAndDescribedEntityDAO;

public class PrinterDAO extends NamedAndDescribedEntityDAO<Printer, Long> {

	private PrinterDAO(Session session) {
		super(Printer.class, session);
	}

	public static PrinterDAO getInstance(Session session) {
		return new PrinterDAO(session);
	}

}
