/*
 * Persisted journal entry tied to a TransitionInstance and a TransitionState, with a name, a
 * timestamp, free text and a type id. Accessors only store and return fields; the class enforces
 * no link between the state and the transition.
 */
package org.obrinix.metadb.model;

import java.util.Date;

/**
 * A journal entry written for a transition instance (a variable set or changed).
 */
public class LogJournal implements java.io.Serializable {

	private static final long serialVersionUID = 7257485464632409561L;

	private Long idLogJournal;
	private String name;
	private TransitionInstance transitionInstance;
	private TransitionState transitionState;
	/**
	 * Kept by reference, so mutating the Date after setDatelog changes this entry.
	 */
	private Date datelog;
	private String log;
	/**
	 * A bare numeric id, not a mapped object, so its meaning is defined outside this class.
	 */
	private Long idLogJournalType;

	public LogJournal() {
	}

	public Long getIdLogJournal() {
		return idLogJournal;
	}

	public void setIdLogJournal(Long idLogJournal) {
		this.idLogJournal = idLogJournal;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public TransitionInstance getTransitionInstance() {
		return transitionInstance;
	}

	public void setTransitionInstance(TransitionInstance transitionInstance) {
		this.transitionInstance = transitionInstance;
	}

	public TransitionState getTransitionState() {
		return transitionState;
	}

	public void setTransitionState(TransitionState transitionState) {
		this.transitionState = transitionState;
	}

	public Date getDatelog() {
		return datelog;
	}

	public void setDatelog(Date datelog) {
		this.datelog = datelog;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public Long getIdLogJournalType() {
		return idLogJournalType;
	}

	public void setIdLogJournalType(Long idLogJournalType) {
		this.idLogJournalType = idLogJournalType;
	}

}
