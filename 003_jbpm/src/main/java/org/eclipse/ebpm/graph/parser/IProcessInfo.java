package org.eclipse.ebpm.graph.parser;

import java.util.Map;

/**
 * The process metadata that SvgParser reads to draw a process instance on its diagram.
 */
public interface IProcessInfo {

	/**
	 * The state of each step the instance has reached: node name of the step -> state id of the
	 * latest transition instance into it (21 open, 22 closed, 23 fault). Steps not yet reached are
	 * absent.
	 */
	Map<String, Integer> getStepStates(long processInstanceId);

}
