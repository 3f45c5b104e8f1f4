/*
 * Queries bank statements and their lines through a Hibernate session supplied by the caller;
 * getInstance wraps that session in a new DAO each time. find lists all statements, narrowed to a
 * date interval on bs.date when one is given.
 */
package si.quasara.blagajna.document.dao;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.document.data.BankStatement;
import si.quasara.blagajna.document.data.BankStatementLine;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;

public class BankStatementDAO extends GenericDAO<BankStatement, Long>
{
	private BankStatementDAO(Session session)
	{
		super(BankStatement.class, session);
	}
	public static BankStatementDAO getInstance(Session session)
	{
		return new BankStatementDAO(session);
	}
	public List<BankStatementLine> findAllLinesForStatement(BankStatement bankStatement)
	{
		// Lines are matched on their bankStatement association, so the statement passed in must be
		// a persisted entity.
		final Query q = getSession().createQuery("SELECT bsl FROM BankStatementLine bsl WHERE bsl.bankStatement = :bankStatement");
		q.setEntity("bankStatement", bankStatement);
		return q.list();
	}
	public List<BankStatement> find(DateTimeInterval dateTimeInterval)
	{
		// The always-true "1=1" lets the optional condition be appended starting with AND, keeping
		// the HQL valid with or without an interval.
		String hql = "SELECT bs FROM BankStatement bs WHERE 1=1 ";
		if (dateTimeInterval != null)
		{
			hql += DateTimeInterval.Hql.createDateIntervalCondition("AND", dateTimeInterval, "bs.date");
		}
		final Query query = getSession().createQuery(hql);
		// Parameters must be bound only when the condition was appended, so both null checks have
		// to stay in step.
		if (dateTimeInterval != null)
		{
			DateTimeInterval.Hql.setQueryParameters(query, dateTimeInterval);
		}
		return (List<BankStatement>)query.list();
	}
}
