/*
 * Records jBPM execution logs as audit rows in the Obrinix database. traceMessage unwraps a
 * JBPMMessage into its ProcessLog, and traceLog sends it by type to the handler for transitions,
 * process end or faults. Each handler takes the thread-local Hibernate session or opens its own,
 * runs one transaction, and finds the audit process instance through the jBPM correlation id. It
 * maps node names to Step rows through getObrinixStepFromJBPMNode and then updates
 * TransitionInstance rows. New transitions get state 21, closing sets 22 and faults set 23, and
 * the end handler looks for 23. After each transition change, traceVariables copies the process
 * context variables into VariableInstance rows and LogJournal entries.
 */
package org.obrinix.monitoring.jbpm;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.eclipse.ebpm.attachments.AttachmentFacade;
import org.eclipse.ebpm.attachments.AttachmentUtils;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmContext;
import org.jbpm.context.exe.ContextInstance;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.ProcessInstanceCreateLog;
import org.jbpm.graph.log.ProcessInstanceEndLog;
import org.jbpm.graph.log.TransitionLog;
import org.jbpm.logging.log.ProcessLog;
import org.slf4j.LoggerFactory;
import org.obrinix.metadb.dbutils.AuditDBUtils;
import org.obrinix.metadb.dbutils.HibernateUtil;
import org.obrinix.metadb.model.Attachment;
import org.obrinix.metadb.model.LogJournal;
import org.obrinix.metadb.model.Step;
import org.obrinix.metadb.model.TransitionInstance;
import org.obrinix.metadb.model.VariableInstance;
import org.obrinix.monitoring.core.MonitorServiceBase;
import org.obrinix.monitoring.core.TransitionStateCache;
import org.obrinix.monitoring.jbpm.message.JBPMMessage;
import org.obrinix.monitoring.message.MessageIFace;
import org.obrinix.workflow.api.jbpm.ProcessEngine;
import org.obrinix.workflow.api.jbpm.ObrinixSessionAccessor;
import org.obrinix.workflow.logging.log.FaultLog;

public class MonitorServiceJBPM extends MonitorServiceBase {

    public MonitorServiceJBPM()
    {
        // Assigns the inherited log field, so every handler below reports under this class's name.
        log = LoggerFactory.getLogger(MonitorServiceJBPM.class);
    }

    /**
     * Casts to JBPMMessage, so any other MessageIFace implementation fails with a
     * ClassCastException before anything is traced.
     */
    public void traceMessage(MessageIFace message)
    { 
    	ProcessLog processLog = ((JBPMMessage)message).getProcessLog();
    	traceLog(processLog);
    }

    /**
     * TransitionLog is tested first and create logs are dropped on purpose. Any ProcessLog type
     * not named here falls through without any action or log output.
     */
    protected void traceLog(ProcessLog processLog)
    {
    	if (processLog instanceof TransitionLog)
            processTransitionLog((TransitionLog)processLog);
        else
        // process instance creation logs are not traced
        if (processLog instanceof ProcessInstanceCreateLog)
            return;
        else
        if (processLog instanceof ProcessInstanceEndLog)
            processProcessInstanceEndLog((ProcessInstanceEndLog)processLog);
        else
        if (processLog instanceof FaultLog)
            processFaultLog((FaultLog)processLog);
    }

    /**
     * Marks as faulted (state 23) the still-open transitions that enter the node named by the
     * fault log, stamping them with the fault date. processProcessInstanceEndLog later reads state
     * 23 among the transitions into the end step to decide the process instance state.
     */
    protected void processFaultLog(FaultLog faultLog)
    {
        Session aSession = null;
        Transaction tx = null;
        // Stays true while the session belongs to the thread-local accessor, so closeSession
        // leaves it open. It becomes false only when this method opens a session itself, which
        // closeSession then closes.
        boolean getFromThreadLocal = true;
        Token token = faultLog.getToken();
        ProcessInstance jBPMProcessInstance = token.getProcessInstance();
        String nodeName = faultLog.getNodeName();
        try
        {
            aSession = getThreadLocalSession();
            if (aSession == null)
            {
                log.warn("MonitorServiceJBPM.processFaultLog -> Failed to Get Session From Thread Local Opening in Standard Way");
                getFromThreadLocal = false;
                aSession = openSession();                
            }
            tx = aSession.beginTransaction();
            // The jBPM instance is turned into a correlation id because the audit process instance
            // is looked up by that id, not by the jBPM id.
            String correlationID = ProcessEngine.createObrinixCorrelationId(jBPMProcessInstance);
            org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = AuditDBUtils.getProcessInstanceByIdCorrelation(aSession, correlationID);
            org.obrinix.metadb.model.Process obrinixProcess = obrinixProcessInstance.getProcess(); 
            Step step = getObrinixStepFromJBPMNode(obrinixProcess, nodeName,aSession);
            List<TransitionInstance> transitionInstances =  AuditDBUtils.getTransitionInstancesByProcessInstanceIdAndTargetStep(aSession,obrinixProcessInstance.getIdProcessInstance(),step.getIdStep());    
            for (TransitionInstance transitionInstance : transitionInstances)
            {
                // Only transitions still in state 21, the state processTransitionLog gives new
                // rows, are faulted. Rows already closed or faulted keep their end time and state.
                if (21 == transitionInstance.getTransitionState().getIdState())
                {
                    transitionInstance.setTransitionEnd(faultLog.getDate());
                    // Duration in milliseconds from the stored start to the fault date; for
                    // example, a start at 1000 ms and a fault at 4500 ms gives 3500.
                    transitionInstance.setTransitionExecutionTime(transitionInstance.getTransitionEnd().getTime() - transitionInstance.getTransitionStart().getTime());
                    transitionInstance.setTransitionState(TransitionStateCache.getTransitionState(23));
                    aSession.save(transitionInstance);
                    // Variables are traced after the state change, so the journal entries it
                    // writes carry state 23 and the fault date as their log date.
                    traceVariables(jBPMProcessInstance.getContextInstance(), aSession, transitionInstance);
                }
            }    
            aSession.flush();
            tx.commit();
        }
        catch (Exception e)
        {
            // Rolls back every row change of this call. The error is only logged, not rethrown, so
            // tracing of later logs goes on.
            tx.rollback();
            e.printStackTrace();
            log.error("MonitorServiceJBPM.processFaultLog() ",e);
        }
        finally 
        {
        	// Runs on both success and failure, so a session opened here is never left open.
        	closeSession(getFromThreadLocal, aSession);
        }
    }
    
    /**
     * Loads a process instance through a fresh JbpmContext. On success the context is closed in
     * the finally block before the caller receives the instance. On any Throwable the context is
     * marked rollback-only, closed, and the error is rethrown wrapped in a RuntimeException.
     */
    protected ProcessInstance getParentJBPMProcessInstance(Long parentJBPMProcessInstanceId)
    {
        JbpmContext jbpmContext = null;
        boolean faulted = false;
        Throwable error = null;
        ProcessInstance jbpmProcessInstance = null;
        try {
            jbpmContext = JbpmConfiguration.getInstance().createJbpmContext();    
            jbpmProcessInstance  = jbpmContext.getProcessInstance(parentJBPMProcessInstanceId);
            // Returning here still runs the finally block, which closes the context on this
            // success path.
            return jbpmProcessInstance;
        }
        catch (Throwable t) 
        {
            log.error("[getParentJBPMProcessInstance] -> Execution Faulted ",t);
            faulted = true;
            error = t;
        }
        finally {
            if (faulted) 
            {
                if (jbpmContext != null) 
                {
                    jbpmContext.setRollbackOnly();
                    jbpmContext.close();
                }
                throw new RuntimeException(error);
            } 
            else 
            {
                jbpmContext.close();
            }
        }
        return jbpmProcessInstance;
    } 

    /**
     * Reads the IS_SUBPROCESS_INSTANCE context variable for the token. A missing or blank value
     * means false. Otherwise Boolean.valueOf ignores case, so "TRUE" gives true, while any other
     * text, including one with surrounding spaces, gives false.
     */
    protected boolean isSubProcess(ProcessInstance jbpmProcessInstance ,Token token) 
    {
        String isSubProcessString = (String) jbpmProcessInstance.getContextInstance().getVariable("IS_SUBPROCESS_INSTANCE", token);
        if (isSubProcessString != null && isSubProcessString.trim().length() > 0)
        {
            return Boolean.valueOf(isSubProcessString).booleanValue();
        }
        return false;
    }
    
    /**
     * For a subprocess instance, links the parent's last transition into the subprocess node to
     * the child's audit process instance id, so the parent trail points at the child run.
     */
    protected void processProcessInstanceCreateLog(ProcessInstanceCreateLog processLog)
    {
    	Token token = processLog.getToken();
    	ProcessInstance jBPMProcessInstance = token.getProcessInstance();
    	// A non-subprocess instance returns before any session or transaction is opened, so
    	// nothing needs closing.
    	if (!isSubProcess(jBPMProcessInstance , token))
        {
            return;
        }
        Session aSession = null;
        Transaction tx = null;
        boolean getFromThreadLocal = true;
        try
        {
            aSession = getThreadLocalSession();
            if (aSession == null)
            {
                log.warn("processProcessInstanceCreateLog->Failed to Get Session From Thread Local Opening in Standard Way");
                getFromThreadLocal = false;
                aSession = openSession();                
            }
            tx = aSession.beginTransaction();
            // The parent id is stored as a Long context variable. getParentJBPMProcessInstance
            // throws a RuntimeException if the load fails, and the catch below then rolls back.
            Long parentJBPMProcessInstanceId = (Long) jBPMProcessInstance.getContextInstance().getVariable("PARENT_PROCESS_INSTANCE_ID", token);
            ProcessInstance jBPMParentProcessInstance = getParentJBPMProcessInstance(parentJBPMProcessInstanceId);
            org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = ProcessEngine.getObrinixProcessInstanceFromJBPMProcessInstance(jBPMProcessInstance, aSession); 
            org.obrinix.metadb.model.ProcessInstance obrinixParentProcessInstance =  ProcessEngine.getObrinixProcessInstanceFromJBPMProcessInstance(jBPMParentProcessInstance, aSession); 
            String parentNodeName = (String) jBPMProcessInstance.getContextInstance().getVariable("SUB_PROCESS_NODE_NAME", token);
            // The parent step is resolved within the parent's process definition, using the node
            // name that the child instance stored in SUB_PROCESS_NODE_NAME.
            Step parentStep = getObrinixStepFromJBPMNode(obrinixParentProcessInstance.getProcess(), parentNodeName,aSession);
            List<TransitionInstance> transitionInstances = AuditDBUtils.getTransitionInstancesByProcessInstanceIdAndTargetStep(aSession, obrinixParentProcessInstance.getIdProcessInstance(),parentStep.getIdStep());
            if (transitionInstances.size() != 0)
            {
                // Only the last row of the returned list is linked; for three rows that is index
                // 2. With an empty list nothing is changed and the transaction commits with no
                // updates.
                TransitionInstance parentTransitionInstance = transitionInstances.get(transitionInstances.size() - 1);
                parentTransitionInstance.setIdExtProcessInstance(obrinixProcessInstance.getIdProcessInstance());
                aSession.save(parentTransitionInstance);  
            }
            aSession.flush();
            tx.commit();
        }
        catch (Exception e)
        {
            tx.rollback();
            e.printStackTrace();
            log.error("traceExchange ",e);
        }
        finally 
        {
        	closeSession(getFromThreadLocal, aSession);
        }
    }  
        
    /**
     * Closes the audit record of a finished process instance. It sets the state from whether a
     * faulted transition entered the end step, sets the end date and run time, and, if no fault
     * was found, closes every transition into the end step.
     */
    protected void processProcessInstanceEndLog(ProcessInstanceEndLog processLog)
    {
        Session aSession = null;
        Transaction tx = null;
        boolean getFromThreadLocal = true;
        Token token = processLog.getToken();
        ProcessInstance jBPMProcessInstance= token.getProcessInstance();
        try
        {
            aSession = getThreadLocalSession();
            if (aSession == null)
            {
                log.warn("MonitorServiceJBPM.processProcessInstanceEndLog -> Failed to Get Session From Thread Local Opening in Standard Way");
                getFromThreadLocal = false;
                aSession = openSession();                
            }
            tx = aSession.beginTransaction();         
            String correlationID = ProcessEngine.createObrinixCorrelationId(jBPMProcessInstance);
            org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = AuditDBUtils.getProcessInstanceByIdCorrelation(aSession, correlationID);
            org.obrinix.metadb.model.Process obrinixProcess = obrinixProcessInstance.getProcess(); 
            // The end node is taken from the root token, so only the root token's final node
            // decides which step's transitions are checked.
            Node endNode = jBPMProcessInstance.getRootToken().getNode();
            String endNodeName = endNode.getName();
            Date processEndDate = jBPMProcessInstance.getRootToken().getEnd();
            Step targetStep = getObrinixStepFromJBPMNode(obrinixProcess, endNodeName,aSession);       
            boolean fault = false;
            List<TransitionInstance> transitionInstances = AuditDBUtils.getTransitionInstancesByProcessInstanceIdAndTargetStep(aSession,obrinixProcessInstance.getIdProcessInstance(),targetStep.getIdStep());
            // One transition in state 23, as set by processFaultLog, is enough to mark the whole
            // instance as faulted; the loop stops at the first one.
            for (TransitionInstance previousTransitionInstance : transitionInstances) {
                if (23 == previousTransitionInstance.getTransitionState().getIdState())
                {
                    fault = true;
                    break;
                }
            }
            // setting process instance state
            if (fault) {
                // State 2 is stored when a faulted transition was found and state 1 otherwise.
                obrinixProcessInstance.setState(2);
            }
            else {
                obrinixProcessInstance.setState(1);
            }
            // setting process instance enddate
            Date endDate = jBPMProcessInstance.getEnd();
            Date startDate = obrinixProcessInstance.getStartdate();
            obrinixProcessInstance.setEnddate(endDate);
            // Run time is the jBPM end minus the audit start date; for example, 2000 ms to 9000 ms
            // gives 7000.
            obrinixProcessInstance.setExecutionTime(endDate.getTime() - startDate.getTime());
            aSession.save(obrinixProcessInstance);            

            // setting last transition instance enddate if no fault occurred 
            if (!fault) {
                // Unlike processTransitionLog, this loop does not filter by state, so every
                // transition into the end step is set to 22 and takes the root token's end date.
                for ( TransitionInstance previousTransitionInstance : transitionInstances) {
                    previousTransitionInstance.setTransitionEnd(processEndDate);
                    previousTransitionInstance.setTransitionExecutionTime(previousTransitionInstance.getTransitionEnd().getTime() - previousTransitionInstance.getTransitionStart().getTime());
                    previousTransitionInstance.setTransitionState(TransitionStateCache.getTransitionState(22));
                    aSession.save(previousTransitionInstance);
                    traceVariables(jBPMProcessInstance.getContextInstance(), aSession, previousTransitionInstance);
                }
            }
            aSession.flush();
            tx.commit();
        }
        catch (Exception e)
        {
            tx.rollback();
            log.error("MonitorServiceJBPM.processProcessInstanceEndLog() ",e);
        }
        finally 
        {
        	closeSession(getFromThreadLocal, aSession);
        }
    }  
    
    /**
     * Records one jBPM transition. It creates an open transition row from the source step to the
     * target step, traces the variables into it, then closes the open rows that had entered the
     * source step, since the token is now leaving it.
     */
    protected void processTransitionLog(TransitionLog transitionLog)
    {
        Token token = transitionLog.getToken();
        ProcessInstance jBPMProcessInstance = token.getProcessInstance();
        Node sourceNode = transitionLog.getSourceNode();
        Node destinationNode = transitionLog.getDestinationNode();
        Session aSession = null; 
        Transaction tx = null;
        boolean getFromThreadLocal = true;
        try
        {
            aSession = getThreadLocalSession();
            if (aSession == null)
            {
                log.warn("MonitorServiceJBPM.processTransitionLog -> Failed to Get Session From Thread Local Opening in Standard Way");
                getFromThreadLocal = false;
                aSession = openSession();                
            }
            tx = aSession.beginTransaction();         
            String correlationID = ProcessEngine.createObrinixCorrelationId(jBPMProcessInstance);
            org.obrinix.metadb.model.ProcessInstance obrinixProcessInstance = AuditDBUtils.getProcessInstanceByIdCorrelation(aSession, correlationID);
            // Without an audit process instance there is nothing to attach the transition to, so
            // the method returns before creating any row.
            if (obrinixProcessInstance == null)
            {
            	log.info("Unable to find ProcessInstance with correlationID: " + correlationID);
            	return;
            }
            org.obrinix.metadb.model.Process obrinixProcess = obrinixProcessInstance.getProcess(); 
            // The end date is moved forward on every transition, so it holds the latest transition
            // time until processProcessInstanceEndLog sets the real end.
            obrinixProcessInstance.setEnddate(transitionLog.getDate());
            Step sourceStep = getObrinixStepFromJBPMNode(obrinixProcess, sourceNode.getName(),aSession);
            Step targetStep = getObrinixStepFromJBPMNode(obrinixProcess, destinationNode.getName(),aSession);  
            // The variable name is the target node name plus a suffix; for example, a node
            // "Approve" is read from "Approve_SUBPROCESSINSTANCEID".
            String subProcessInstanceIDForTargetStep = destinationNode.getName() + "_SUBPROCESSINSTANCEID";
            Long obrinixSubProcessInstanceIdForTargetStep = (Long) jBPMProcessInstance.getContextInstance().getVariable(subProcessInstanceIDForTargetStep,token);
            System.out.println( " Transition [" + sourceStep.getIdStep() +"] -> ["+ targetStep.getIdStep() +  "] ([" + sourceStep.getName() + "] -> ["+  targetStep.getName() +"] )" );
            // The new row starts in state 21 with only a start time. Its end time and duration are
            // filled in later, when it is closed or faulted.
            TransitionInstance transitionInstance = new TransitionInstance();
            transitionInstance.setProcessInstance(obrinixProcessInstance);
            transitionInstance.setIdMessage(getMessageID(transitionLog));
            transitionInstance.setTransitionStart(transitionLog.getDate());
            transitionInstance.setTransitionState(TransitionStateCache.getTransitionState(21));
            transitionInstance.setStepByIdStepSource(sourceStep);
            transitionInstance.setStepByIdStepTarget(targetStep);
            if (obrinixSubProcessInstanceIdForTargetStep != null) {
                transitionInstance.setIdExtProcessInstance(obrinixSubProcessInstanceIdForTargetStep);  
            }                  
            // Saved before traceVariables, because the journal entries reference this transition
            // instance.
            aSession.save(transitionInstance); 
            // The new-behaviour flag makes traceVariables write a journal entry for XML_MESSAGE on
            // every transition, even when its value did not change.
            traceVariables(jBPMProcessInstance.getContextInstance(), aSession, transitionInstance, true);
            // The query uses the source step as the target, so it finds the transitions by which
            // the token arrived at the node it is now leaving.
            List<TransitionInstance> transitionInstances = AuditDBUtils.getTransitionInstancesByProcessInstanceIdAndTargetStep(aSession,obrinixProcessInstance.getIdProcessInstance(),sourceStep.getIdStep());   
            for (TransitionInstance previousTransitionInstance : transitionInstances )
            {
                // Transitions already closed or faulted keep their state, end time and duration.
                // Only the still-open ones entering the step being left are stamped with this
                // transition's date.
                if (previousTransitionInstance.getTransitionState().getIdState() != 21 )
                {
                    continue;
                }
                previousTransitionInstance.setTransitionEnd(transitionLog.getDate());
                previousTransitionInstance.setTransitionExecutionTime(previousTransitionInstance.getTransitionEnd().getTime() - previousTransitionInstance.getTransitionStart().getTime());
                previousTransitionInstance.setTransitionState(TransitionStateCache.getTransitionState(22));
                aSession.save(previousTransitionInstance);
                traceVariables(jBPMProcessInstance.getContextInstance(), aSession, previousTransitionInstance);
            }
            aSession.flush();
            tx.commit();
        }
        catch (Exception e)
        {
            tx.rollback();
            e.printStackTrace();
            log.error("MonitorServiceJBPM.processTransitionLog() ",e);
        }
        finally 
        {
        	closeSession(getFromThreadLocal, aSession);
        }  
    }
    
    /**
     * Uses the default behaviour, in which XML_MESSAGE gets a journal entry only when it is new or
     * changed.
     */
    protected void traceVariables(ContextInstance contextInstance, Session aSession, TransitionInstance transitionInstance)
    {
        traceVariables(contextInstance, aSession, transitionInstance, false);
    }    
    
    /**
     * Converts each context variable to a string and compares it by name with the stored
     * VariableInstance rows of the process instance. It inserts new names, updates changed values,
     * and writes a LogJournal entry for new or changed variables, and for XML_MESSAGE when the
     * flag is set. A new or changed ATTACHMENTS variable also stores the attachments and links
     * them to the transition.
     */
    protected void traceVariables(ContextInstance contextInstance, Session aSession, TransitionInstance transitionInstance, boolean useNewBehaviour)
    {
        Map variables = contextInstance.getVariables();
        if (variables != null)
        {
            // Stored variables are loaded once per call, so a row inserted for one name is not
            // part of this list when later names are matched.
            List<VariableInstance> processVariables = AuditDBUtils.getAllProcessInstanceVariableInstances(aSession, transitionInstance.getProcessInstance().getIdProcessInstance());
            boolean updated = false;
            boolean found = false;
            boolean isXmlMessage = false;
            String value="";
            for (Object variableName : variables.keySet()) {
            	isXmlMessage = "XML_MESSAGE".equals(variableName) && useNewBehaviour;
                Object variableValue = variables.get(variableName);
                // Strings are kept as they are, Dates are formatted as US long date and time, and
                // Integer and Long use toString. Any other type, including Boolean or Double, is
                // serialized to XML with XStream.
                if (variableValue instanceof String ) {
                    value = (String) variableValue;
                }
                else  {
                    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.LONG,DateFormat.LONG, Locale.US);
                    if (variableValue instanceof Date) {
                        value = df.format(variableValue);
                    }
                    else {
                        if ((variableValue instanceof Integer) || (variableValue instanceof Long)){
                            value = variableValue.toString();
                        }
                        else {
                            XStream xstream = new XStream(new DomDriver());
                            value = xstream.toXML(variableValue);
                        }
                    }
                }
                // Every stored row with a matching name is checked, so duplicate rows for one name
                // are all brought to the new value.
                Iterator iterator = processVariables.iterator();
                while (iterator.hasNext())
                {
                    VariableInstance curr = ((VariableInstance)iterator.next());
                    if (variableName.equals(curr.getName()))
                    {
                        found = true;
                        if (!value.equals(curr.getValue())) {
                            curr.setValue(value);
                            aSession.update(curr);
                            updated = true;
                        }
                    }
                }
                // The second constructor argument is null. The new row is tied only to the process
                // instance, not to this transition.
                if (!found) 
                {
                    VariableInstance vi = new VariableInstance(transitionInstance.getProcessInstance(), null, (String)variableName,value);
                    aSession.save(vi);
                }
                // Unchanged variables write no journal entry, except XML_MESSAGE when the
                // new-behaviour flag is set.
                if (!found || updated || isXmlMessage) {
                    LogJournal messageInfo = new LogJournal();
                    messageInfo.setName((String)variableName);
                    messageInfo.setTransitionInstance(transitionInstance);
                    messageInfo.setTransitionState(transitionInstance.getTransitionState());
                    // A closed or faulted transition logs at its end time, and a new one at its
                    // start time.
                    messageInfo.setDatelog(transitionInstance.getTransitionEnd() != null ? transitionInstance.getTransitionEnd() : transitionInstance.getTransitionStart());
                    messageInfo.setLog(value);
                    messageInfo.setIdLogJournalType(1L);                
                    if ( !found || updated)
                    {
                        if ("ATTACHMENTS".equals(variableName))
                        {
                            // Gives a map from attachment name to stored id. Each id is loaded
                            // through AttachmentFacade, and ids that load as null are skipped.
                            HashMap<String, String> attachments = AttachmentUtils.decodeAttachmentsIds(AttachmentUtils.decodeAttachmentsIds(value));
                            Set<String> keys = attachments.keySet();
                            Object[] attachmentNames = keys.toArray();
                            Attachment monitorAttachment = null;
                            for (int i=0; i<attachmentNames.length; i++)
                            {
                                org.eclipse.ebpm.attachments.Attachment att = AttachmentFacade.load(attachments.get(attachmentNames[i]));
                                if (att != null)
                                {
                                    // Ids build up as a pipe-separated list; for example, "a1"
                                    // plus "a2" becomes "a1|a2". A null or empty current value is
                                    // simply replaced.
                                    if (transitionInstance.getAttachmentId() != null && !"".equalsIgnoreCase(transitionInstance.getAttachmentId()))
                                    {
                                        transitionInstance.setAttachmentId(transitionInstance.getAttachmentId()+"|"+att.getExId());
                                    }
                                    else
                                    {
                                        transitionInstance.setAttachmentId(att.getExId());                            
                                    }
                                    // Counts each attachment that was loaded, even if saving its
                                    // copy below fails.
                                    transitionInstance.setAttachmentIn(transitionInstance.getAttachmentIn()+1);                   
                                    try {
                                        monitorAttachment = new Attachment(att.getExId(), transitionInstance.getProcessInstance(),att.getData(),(String)attachmentNames[i], att.getDh().getContentType());
                                        aSession.save(monitorAttachment);
                                    }
                                    catch(IOException e)
                                    {
                                        log.error("traceExchange ",e);
                                    }
                                }
                            }
                            // Saved again so that the extended attachment id list and the count
                            // are stored with the transition.
                            aSession.save(transitionInstance);
                        }
                    }
                    aSession.save(messageInfo);
                }
                // The flags are reset for each variable, so one variable's result cannot cause a
                // journal entry for the next.
                updated = false;
                found = false;
                isXmlMessage = false;
            }
        }
    }
    
    /** 
     * Calculates the internal obrinix step in order to persist the transitions
     * @param obrinixProcess The process in whose context we are working
     * @param nodeName The jbpm node which we want to resoolve in the obrinix model
     * @param aSession The session used to look up the step
     * @return The corresponding obrinix Step object
     */
    public Step getObrinixStepFromJBPMNode(org.obrinix.metadb.model.Process obrinixProcess, String nodeName,Session aSession)
    {
        String processName =obrinixProcess.getName();
        String processNamespace = obrinixProcess.getNamespace();
        // The step's local name is built from the process name, the process version and the node
        // name, and then looked up within the process namespace.
        String stepName = ProcessEngine.getStepLocalNamePart(processName, obrinixProcess.getProcessVersion(), nodeName);
        Step targetStep = AuditDBUtils.getStepByName(aSession ,processNamespace , stepName );     
        return targetStep;
    }
    
    /**
     * Builds a message ID based on the JBPM token id, the source and destination node ids and the date
     * @param transitionLog The JBPM transition log
     * @return A message ID to use in the Obrinix engine
     */
    public String getMessageID(TransitionLog transitionLog)
    {
        // Joins the ProcessEngine prefixes with the token id, source and target node ids and the
        // log time in epoch milliseconds. For example, token 7, nodes 3 and 5 and time 1000 give
        // the prefixes followed by 7, 3, 5 and 1000 in that order.
        String messageID = ProcessEngine.JBPM_PREFIX+ProcessEngine.MESSAGE_ID_PREFIX_TOKEN+transitionLog.getToken().getId() +ProcessEngine.MESSAGE_ID_PREFIX_START_NODE+transitionLog.getSourceNode().getId()+ProcessEngine.MESSAGE_ID_PREFIX_DESTINATION_NODE+transitionLog.getDestinationNode().getId()+ProcessEngine.MESSAGE_ID_PREFIX_TIMESTAMP +transitionLog.getDate().getTime();
        return messageID;
    } 
    
	/**
	 * May return null; each handler then opens its own session and clears its getFromThreadLocal
	 * flag.
	 */
	protected Session getThreadLocalSession() {
		return ObrinixSessionAccessor.getSession();
	}
 
	/**
	 * Opens a new session from the shared factory. The caller owns it and must pass false to
	 * closeSession.
	 */
	protected Session openSession() {
		Session aSession = HibernateUtil.getSessionFactory().openSession();
		return aSession;
	}

	/**
	 * Closes only sessions that the handler opened itself and that are still open. Thread-local
	 * sessions are left to whoever supplied them.
	 */
	protected void closeSession(boolean getFromThreadLocal,Session aSession) {
		if (!getFromThreadLocal && aSession != null && aSession.isOpen())
		{
			aSession.close();          
		}	
	}

}
