/*
 * Serializable base for the transfer objects, adding no state of its own.
 */
package org.lanrovo.rv.common.command.shared.to;

import java.io.Serializable;

public class TO implements Serializable {

	private static final long serialVersionUID = 7420596730519929840L;

	public TO() {
		super();
	}
	
}
