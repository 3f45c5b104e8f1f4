/*
 * Collects the snapshots of one invoice in insertion order and hands them out as a read-only list.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class AbstractInvoiceSnapshots implements Zdavp2fInvoiceSnapshots
{
	private List<Zdavp2fInvoiceSnapshot> snapshots = new ArrayList<>();

	@Override
	public List<Zdavp2fInvoiceSnapshot> getSnapshots()
	{
		return Collections.unmodifiableList(snapshots);
	}

	/**
	 * Package-private, so only code in this package can add snapshots.
	 */
	void addSnapshot(Zdavp2fInvoiceSnapshot snapshot)
	{
		snapshots.add(snapshot);
	}
}
