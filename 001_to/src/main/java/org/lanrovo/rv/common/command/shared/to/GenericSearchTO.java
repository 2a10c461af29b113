/*
 * Carries a search request made of a list of filters and a page, both null until their setters
 * run.
 */
package org.lanrovo.rv.common.command.shared.to;

import java.util.List;

public class GenericSearchTO extends TO {

	private static final long serialVersionUID = -1653645829721417878L;

	/**
	 * The list is stored as given, not copied, so later changes by the caller show up here.
	 */
	private List<RequestFilterTO> filters;
	
	private PageTO page;

	public List<RequestFilterTO> getFilters() {
		return filters;
	}

	public void setFilters(List<RequestFilterTO> filters) {
		this.filters = filters;
	}

	public PageTO getPage() {
		return page;
	}

	public void setPaginazione(PageTO aPage ) {
		page = aPage;
	}
	
}
