/*
 * Drives order instances through their steps with WorkflowFixture, doing jBPM work inside inJbpm
 * and reading the metadata database with HQL inside inMetadata, then compares what the monitor
 * wrote there. The checks cover a transition's life through states 21, 22 and 23, the stored and
 * journalled variables, attachments copied from the file store, the times set when an instance
 * ends, and an instance the metadata database does not know. The private helpers turn a metadata
 * id into its jBPM id, rebuild message ids and reduce transition rows to short
 * "source->target:state" strings.
 */
package org.obrinix.monitoring.jbpm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.obrinix.workflow.api.jbpm.ProcessEngine;
import org.obrinix.workflow.api.jbpm.WorkflowFixture;
import org.obrinix.workflow.logging.log.FaultLog;

/**
 * Order instances run through jBPM, whose logging service (002's jbpm.cfg.xml) hands each
 * log to MonitorServiceJBPM; the checks read the metadata rows of that instance.
 */
public class MonitorServiceJBPMTest {

	/** 0 source, 1 target, 2 state, 3 message id, 4 start, 5 end, 6 execution time, 7 attachmentIn, 8 attachmentId, 9 id */
	private static final String TRANSITIONS = "select ti.stepByIdStepSource.name, ti.stepByIdStepTarget.name, ti.transitionState.idState"
			+ ", ti.idMessage, ti.transitionStart, ti.transitionEnd, ti.transitionExecutionTime, ti.attachmentIn, ti.attachmentId, ti.idTransitionInstance"
			+ " from TransitionInstance ti where ti.processInstance.idProcessInstance = :id order by ti.idTransitionInstance";

	/**
	 * A fresh temporary directory for each test, used as the attachment store once the store
	 * property points at it.
	 */
	@Rule
	public TemporaryFolder store = new TemporaryFolder();

	/**
	 * The order process is deployed once for the whole class, since every test starts instances of
	 * it.
	 */
	@BeforeClass
	public static void deploy() {
		WorkflowFixture.deploy();
	}

	/**
	 * The store property outlives the test, so it is cleared; otherwise a later test would read
	 * attachments from a temporary folder that has already been deleted.
	 */
	@After
	public void clearStore() {
		System.clearProperty("obrinix.attachments.dir");
	}

	@Test
	public void transitionIsOpenedWithVariablesAndAttachmentsAndClosedWhenItsStepIsLeft() throws Exception {
		// Only inv-1.pdf exists in the store. The "ghost" entry names a missing file, so the check
		// at 519 expects a single attachment row.
		Files.write(store.newFile("inv-1.pdf").toPath(), "%PDF".getBytes());
		// The store directory is read on every load, so setting it just before the instance starts
		// is enough.
		System.setProperty("obrinix.attachments.dir", store.getRoot().getPath());
		Date due = new Date(1700000000000L);
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("customer", "Alice");
		variables.put("due", due);
		variables.put("quantity", 3);
		variables.put("total", 42L);
		variables.put("urgent", Boolean.TRUE);
		variables.put("ATTACHMENTS", "invoice=inv-1.pdf;ghost=not-in-store.bin");
		long id = WorkflowFixture.startOrder(variables, null);

		List<Object[]> opened = rows(TRANSITIONS, id);
		assertEquals(Arrays.asList("start->Review:21"), summary(opened));
		Object[] toReview = opened.get(0);
		// A message id is the prefix built from the root token and the two node ids, followed by
		// the transition's start time in milliseconds.
		assertEquals(messageIdPrefix(jbpmId(id), "start", "Review") + ((Date) toReview[4]).getTime(), toReview[3]);
		assertEquals(1, toReview[7]);
		assertEquals("inv-1.pdf", toReview[8]);
		List<Object[]> attachments = rows("select a.exId, a.name, a.data from Attachment a where a.processInstance.idProcessInstance = :id", id);
		assertEquals(1, attachments.size());
		assertEquals("inv-1.pdf", attachments.get(0)[0]);
		assertEquals("invoice", attachments.get(0)[1]);
		assertArrayEquals("%PDF".getBytes(), (byte[]) attachments.get(0)[2]);

		Map<String, String> expected = new HashMap<String, String>();
		expected.put("customer", "Alice");
		// The expected stored forms: the Date as LONG/LONG date-time text in the US locale, the
		// Boolean wrapped as "<boolean>true</boolean>", and the Integer and Long as plain digits.
		expected.put("due", DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, Locale.US).format(due));
		expected.put("quantity", "3");
		expected.put("total", "42");
		expected.put("urgent", "<boolean>true</boolean>");
		expected.put("ATTACHMENTS", "invoice=inv-1.pdf;ghost=not-in-store.bin");
		assertEquals(expected, variables(id));
		// each variable journalled once, on the new transition and with its state
		List<Object[]> journal = rows("select lj.name, lj.log, lj.transitionState.idState from LogJournal lj"
				+ " where lj.transitionInstance.processInstance.idProcessInstance = :id", id);
		// One journal row per variable, so none is journalled twice and all six land on the one
		// open transition.
		assertEquals(expected.size(), journal.size());
		for (Object[] entry : journal) {
			assertEquals(entry[0].toString(), expected.get(entry[0]), entry[1]);
			assertEquals(21, entry[2]);
		}

		// a changed variable is stored and journalled on the next transition
		WorkflowFixture.inJbpm(c -> {
			TaskInstance review = WorkflowFixture.task(c, id, "Review");
			review.getTaskMgmtInstance().getProcessInstance().getContextInstance().setVariable("total", 50L);
			endTask(c, review);
			// jBPM hands a saved instance's logs again at its next save; each is traced once
			c.save(review.getTaskMgmtInstance().getProcessInstance());
			return null;
		});
		List<Object[]> moved = rows(TRANSITIONS, id);
		assertEquals(Arrays.asList("start->Review:22", "Review->Approve:21"), summary(moved));
		Object[] closed = moved.get(0);
		Object[] toApprove = moved.get(1);
		// The closed transition ends at the moment the next one starts, and its execution time is
		// end minus start in ms; for example, start 1000 and end 4000 give 3000.
		assertEquals(((Date) toApprove[4]).getTime(), ((Date) closed[5]).getTime());
		assertEquals(((Date) closed[5]).getTime() - ((Date) closed[4]).getTime(), closed[6]);
		// variables() rejects a repeated name, so the change updates the existing row instead of
		// adding one.
		assertEquals("50", variables(id).get("total"));
		// Only the new transition to Approve carries a journal entry for total, and it holds the
		// new value.
		assertEquals(Arrays.asList("50"), WorkflowFixture.inMetadata(s -> s.createQuery("select lj.log from LogJournal lj where lj.name = 'total'"
				+ " and lj.transitionInstance.idTransitionInstance = :ti").setParameter("ti", toApprove[9]).list()));
	}

	@Test
	public void endOfAnInstanceSetsItsStateAndTimesAndClosesTheTransitionsIntoTheEndNode() {
		long id = WorkflowFixture.startOrder(new HashMap<String, Object>(), null);
		WorkflowFixture.inJbpm(c -> endTask(c, WorkflowFixture.task(c, id, "Review")));
		WorkflowFixture.inJbpm(c -> endTask(c, WorkflowFixture.task(c, id, "Approve")));

		// inJbpm returns Object, so the pair of end dates is passed back in an array and cast.
		Date[] jbpmEnds = (Date[]) WorkflowFixture.inJbpm(c -> {
			ProcessInstance jbpm = c.getProcessInstance(jbpmId(id));
			return new Date[] { jbpm.getEnd(), jbpm.getRootToken().getEnd() };
		});
		Object[] instance = rows("select pi.state, pi.startdate, pi.enddate, pi.executionTime from ProcessInstance pi"
				+ " where pi.idProcessInstance = :id", id).get(0);
		// An ended instance has state 1, its end date is jBPM's end, and its execution time is end
		// minus start.
		assertEquals(1, instance[0]);
		assertEquals(jbpmEnds[0].getTime(), ((Date) instance[2]).getTime());
		assertEquals(((Date) instance[2]).getTime() - ((Date) instance[1]).getTime(), instance[3]);

		List<Object[]> transitions = rows(TRANSITIONS, id);
		assertEquals(Arrays.asList("start->Review:22", "Review->Approve:22", "Approve->end:22"), summary(transitions));
		Object[] toEnd = transitions.get(2);
		// The transition into the end node closes at the root token's end time.
		assertEquals(jbpmEnds[1].getTime(), ((Date) toEnd[5]).getTime());
		assertEquals(((Date) toEnd[5]).getTime() - ((Date) toEnd[4]).getTime(), toEnd[6]);
	}

	@Test
	public void faultLogMovesTheOpenTransitionsIntoItsNodeToFault() {
		long id = WorkflowFixture.startOrder(new HashMap<String, Object>(), null);
		// Adds a second, already closed transition into Review, so the fault must touch only the
		// open one.
		WorkflowFixture.inMetadata(s -> {
			WorkflowFixture.transition(s, id, "start", "Review", 22);
			return null;
		});
		WorkflowFixture.inJbpm(c -> {
			ProcessInstance jbpm = c.getProcessInstance(jbpmId(id));
			// The FaultLog reaches the monitor when the instance is saved, through the logging
			// service.
			jbpm.getRootToken().addLog(new FaultLog("Review"));
			c.save(jbpm);
			return null;
		});

		List<Object[]> transitions = rows(TRANSITIONS, id);
		// the closed transition into Review keeps its state and has no end
		assertEquals(Arrays.asList("start->Review:23", "start->Review:22"), summary(transitions));
		Object[] faulted = transitions.get(0);
		// Faulting sets an end and an execution time on the transition.
		assertEquals(((Date) faulted[5]).getTime() - ((Date) faulted[4]).getTime(), faulted[6]);
		assertNull(transitions.get(1)[5]);

		// leaving the faulted node opens the next transition and keeps the fault with its end time
		WorkflowFixture.inJbpm(c -> endTask(c, WorkflowFixture.task(c, id, "Review")));
		List<Object[]> left = rows(TRANSITIONS, id);
		assertEquals(Arrays.asList("start->Review:23", "start->Review:22", "Review->Approve:21"), summary(left));
		// Leaving Review does not change the faulted transition's end time.
		assertEquals(((Date) faulted[5]).getTime(), ((Date) left.get(0)[5]).getTime());
	}

	@Test
	public void instanceWithoutMetadataRowIsSkippedWithALogLine() {
		// The monitor's skip message is expected on System.err, so the stream is swapped for a
		// buffer and put back in finally even when the save throws.
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream systemErr = System.err;
		System.setErr(new PrintStream(err, true));
		long started;
		try {
			started = (Long) WorkflowFixture.inJbpm(c -> {
				// Created directly in jBPM and not through startOrder, so the metadata database
				// has no row for this instance.
				ProcessInstance jbpm = c.newProcessInstance(WorkflowFixture.ORDER);
				jbpm.getContextInstance().setVariable("customer", "Bob");
				jbpm.signal();
				c.save(jbpm);
				return jbpm.getId();
			});
		}
		finally {
			System.setErr(systemErr);
		}
		long jbpmId = started;
		// The correlation id is JBPM_PREFIX followed by the jBPM instance id.
		assertTrue(err.toString(), err.toString().contains("Unable to find ProcessInstance with correlationID: " + ProcessEngine.JBPM_PREFIX + jbpmId));
		// the jBPM save went through
		assertEquals("Review", WorkflowFixture.inJbpm(c -> c.getProcessInstance(jbpmId).getRootToken().getNode().getName()));
		// The skipped instance left no transition rows; its message ids are matched by prefix.
		assertEquals(Arrays.asList(), WorkflowFixture.inMetadata(s -> s.createQuery("select ti.idTransitionInstance from TransitionInstance ti"
				+ " where ti.idMessage like :prefix").setParameter("prefix", messageIdPrefix(jbpmId, "start", "Review") + "%").list()));
	}

	/**
	 * Returns null so that the call can serve as an inJbpm lambda's result.
	 */
	private static Object endTask(org.jbpm.JbpmContext c, TaskInstance task) {
		task.end();
		c.save(task.getTaskMgmtInstance().getProcessInstance());
		return null;
	}

	private static long jbpmId(long id) {
		return ProcessEngine.buildProcessInstanceExecutionContext(id).getJbpmProcessInstanceId();
	}

	/** A message id of the root token, without its timestamp. */
	private static String messageIdPrefix(long jbpmId, String from, String to) {
		// Node ids come from the instance's definition, so the prefix matches the monitor's for
		// that same instance.
		return (String) WorkflowFixture.inJbpm(c -> {
			ProcessInstance jbpm = c.getProcessInstance(jbpmId);
			ProcessDefinition definition = jbpm.getProcessDefinition();
			return ProcessEngine.JBPM_PREFIX + ProcessEngine.MESSAGE_ID_PREFIX_TOKEN + jbpm.getRootToken().getId()
					+ ProcessEngine.MESSAGE_ID_PREFIX_START_NODE + definition.getNode(from).getId()
					+ ProcessEngine.MESSAGE_ID_PREFIX_DESTINATION_NODE + definition.getNode(to).getId()
					+ ProcessEngine.MESSAGE_ID_PREFIX_TIMESTAMP;
		});
	}

	@SuppressWarnings("unchecked")
	private static List<Object[]> rows(String hql, long id) {
		// Every query passed in must bind a parameter named id.
		return (List<Object[]>) WorkflowFixture.inMetadata(s -> s.createQuery(hql).setParameter("id", id).list());
	}

	private static Map<String, String> variables(long id) {
		Map<String, String> values = new HashMap<String, String>();
		for (Object[] row : rows("select vi.name, vi.value from VariableInstance vi where vi.processInstance.idProcessInstance = :id", id)) {
			// put returns the earlier value, so a second row for the same name fails the test.
			assertNull("one row per variable", values.put((String) row[0], (String) row[1]));
		}
		return values;
	}

	/** source->target:state of each transition, by node name. */
	private static List<String> summary(List<Object[]> transitions) {
		List<String> summary = new ArrayList<String>();
		for (Object[] t : transitions) {
			// Steps are compared by their short task names, not their stored full names.
			summary.add(ProcessEngine.getShortTaskName((String) t[0]) + "->" + ProcessEngine.getShortTaskName((String) t[1]) + ":" + t[2]);
		}
		return summary;
	}

}
