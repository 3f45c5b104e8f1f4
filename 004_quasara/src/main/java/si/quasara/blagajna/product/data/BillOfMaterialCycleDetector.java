/*
 * Detects cycles during a depth-first walk over bill-of-material elements by keeping the current
 * path as a stack. Each visit is checked against the path before it is pushed. Each visit must be
 * matched by a leave in nested order. On a repeat it throws a BusinessException naming the loop,
 * using the supplied provider to turn elements into names.
 */
package si.quasara.blagajna.product.data;

import java.util.LinkedList;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.BusinessException;
import si.quasara.common.data.ReadonlyDataProvider;

public class BillOfMaterialCycleDetector<E> {
	private ReadonlyDataProvider<E, String> productNameProvider;
	/**
	 * The current path from the root to the element being visited, so it holds ancestors only, not
	 * every element seen.
	 */
	private LinkedList<E> seenElements = new LinkedList<E>();

	public BillOfMaterialCycleDetector(ReadonlyDataProvider<E, String> productNameProvider) {
		this.productNameProvider = productNameProvider;
	}

	public void visitElement(E element) {
		throwBusinessExceptionIfCycleDetected(element);
		seenElements.add(element);
	}

	public void leaveElement(E element) {
		// Pops the last visited element and ignores its argument, so calls must strictly mirror
		// visitElement in reverse order.
		seenElements.removeLast();
	}

	private void throwBusinessExceptionIfCycleDetected(E element) {
		int index = seenElements.indexOf(element);
		if (index == -1) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		// Only the part of the path from the first occurrence onward forms the loop; for path A,
		// B, C and a new visit to B, the message lists B --> C --> B.
		for (E e : seenElements.subList(index, seenElements.size())) {
			if (sb.length() > 0) {
				sb.append("\n--> ");
			}
			sb.append(productNameProvider.getData(e));
		}
		sb.append("\n--> ").append(productNameProvider.getData(element));
		throw new BusinessException(I18n.i18n("BillOfMaterial.ProductCycleDetected", "Bill of materials error. Product contains itself indirectly.\nPlease break the cycle:\n\n{0}.", sb.toString()));
	}

}
