/*
 * Checks that a GenericSearchTO hands back the filter list and page it was given, with each
 * filter's operator intact, and that ValueTO equality depends on the wrapped value's Java type as
 * well as its content.
 */
package org.lanrovo.rv.common.command.shared.to;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class GenericSearchTOTest {

	@Test
	public void searchRequestCarriesItsFiltersAndPage() {
		ConstrainedRequestFilterTO filter = new ConstrainedRequestFilterTO();
		filter.setOperator(Operators.GE);
		List<RequestFilterTO> filters = new ArrayList<RequestFilterTO>();
		filters.add(filter);
		PageTO page = new PageTO();

		GenericSearchTO search = new GenericSearchTO();
		search.setFilters(filters);
		search.setPaginazione(page);

		assertSame(page, search.getPage());
		ConstrainedRequestFilterTO read = (ConstrainedRequestFilterTO) search.getFilters().get(0);
		// An operator's string form fills the gap between a field name and its parameter: GE gives
		// " >= :", so "amount" + GE + "amount" reads "amount >= :amount".
		assertEquals("amount" + " >= :amount", "amount" + read.getOperatorEnum() + "amount");
	}

	@Test
	public void valuesCompareByTheirType() {
		Date now = new Date();
		assertEquals(new ValueTO("a"), new ValueTO("a"));
		assertEquals(new ValueTO(now), new ValueTO(new Date(now.getTime())));
		assertEquals(new ValueTO(5), new ValueTO(5));
		assertEquals(new ValueTO("a").hashCode(), new ValueTO("a").hashCode());
		// Integer 5 against Long 5, and "5" against 5, must both be unequal, and a ValueTO never
		// equals the raw value it wraps.
		assertNotEquals(new ValueTO(5), new ValueTO(5L));
		assertNotEquals(new ValueTO("5"), new ValueTO(5));
		assertFalse(new ValueTO("a").equals("a"));
		ValueTO empty = new ValueTO();
		assertFalse(empty.equals(empty));
		assertEquals(0, empty.hashCode());
	}

}
