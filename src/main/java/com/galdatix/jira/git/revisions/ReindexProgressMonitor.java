/*
 * A JGit progress monitor that records each task and each error as a ProgressEntry in one
 * insertion-ordered, synchronized set. beginTask adds a new entry and makes it the current one;
 * update and endTask then change only that current entry's percentage. The error methods append
 * separate error entries and leave the current task untouched. Readers such as getMessages,
 * getEntries and getPcntForLastStage work on an array copy of the set. ProgressEntry doubles as
 * the XML/JSON status object.
 */
package com.galdatix.jira.git.revisions;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.eclipse.jgit.lib.ProgressMonitor;

public class ReindexProgressMonitor implements ProgressMonitor {

    /**
     * With PROPERTY access every public getter/setter pair is bound, so the percentages, flags and
     * message are written. Only the exception, marked transient, is left out. Unknown JSON
     * properties are ignored when reading.
     */
    @XmlRootElement(name = "UploadStatus")
    @XmlAccessorType(XmlAccessType.PROPERTY)
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ProgressEntry
    {
        public static Predicate<ProgressEntry> FILTER_ERRORS = new Predicate<ProgressEntry>() {
            @Override
            public boolean apply(@Nullable ProgressEntry input)
            {
                return input.isError();
            }
        };

        public static Predicate<ProgressEntry> FILTER_ERROR_WITH_EXCEPTION = new Predicate<ProgressEntry>() {
            @Override
            public boolean apply(@Nullable ProgressEntry input)
            {
                return input.getException() != null;
            }
        };

        public static Function<ProgressEntry,String> GET_MESSAGE = new Function<ProgressEntry, String>()
        {
            @Nullable
            @Override
            public String apply(@Nullable ProgressEntry input)
            {
                return input.getMessage();
            }
        };

        private Double prcntDouble;
        /**
         * For task entries this holds the running count of units reported through update(int), not
         * a percentage. It starts at 0 from beginTask. Error entries leave it null.
         */
        private Integer prcntInteger;
        private boolean error;
        private Throwable exception;
        private boolean validationError;
        private String message;

        public ProgressEntry() {}

        public ProgressEntry(String message, Double prcntDouble)
        {
            this.message = message;
            this.prcntDouble = prcntDouble;
            // intValue truncates the starting percentage; beginTask passes 0.0, so the unit
            // counter starts at 0.
            this.prcntInteger = prcntDouble.intValue();
        }

        /**
         * Used for error entries: both percentage fields stay null, so getMessages maps them to
         * null and getPcntForLastStage turns them into 0.
         */
        public ProgressEntry(String message)
        {
            this.message = message;
        }

        @XmlElement
        public Double getPrcntDouble()
        {
            return prcntDouble;
        }

        public void setPrcntDouble(Double prcntDouble)
        {
            this.prcntDouble = prcntDouble;
        }

        public Integer getPrcntInteger()
        {
            return prcntInteger;
        }

        public void setPrcntInteger(Integer prcntInteger) {
            this.prcntInteger = prcntInteger;
        }

        @XmlElement
        public boolean isError()
        {
            return error;
        }

        public void setError(boolean error)
        {
            this.error = error;
        }

        @XmlTransient
        public Throwable getException()
        {
            return exception;
        }

        public void setException(Throwable exception)
        {
            this.exception = exception;
        }

        @XmlElement
        public boolean isValidationError()
        {
            return validationError;
        }

        public void setValidationError(boolean validationError)
        {
            this.validationError = validationError;
        }

        @XmlElement
        public String getMessage()
        {
            return message;
        }

        public void setMessage(String message)
        {
            this.message = message;
        }

        /**
         * Equality and hash compare every field reflectively, exception included. Two error
         * entries with the same message and flags and no exception are equal, so the set keeps
         * only the first.
         */
        @Override
        public boolean equals(Object obj)
        {
            return EqualsBuilder.reflectionEquals(this, obj);
        }

        @Override
        public int hashCode()
        {
            return HashCodeBuilder.reflectionHashCode(this);
        }
    }

	/**
	 * The synchronized wrapper runs toArray under its own lock. That is why readers take an array
	 * copy instead of iterating the set directly, which would require holding the lock themselves.
	 */
	private Set<ReindexProgressMonitor.ProgressEntry> messages = Collections.synchronizedSet(new LinkedHashSet<ReindexProgressMonitor.ProgressEntry>());
	private boolean finished;
    private Date startDate;
    private int currentTaskUnits;
    private ReindexProgressMonitor.ProgressEntry currentTaskEntry;
    /**
     * 0 is the value reported when no repository is being indexed; setFinished puts it back to 0.
     */
    private Integer currentIndexingRepoId = 0;

    public ReindexProgressMonitor()
    {
        startDate = new Date();
    }

    public int getTasksCount()
    {
        return messages.size();
    }

    public Map<String, Double> getMessages()
    {
        Map<String,Double> result = new LinkedHashMap<String,Double>();
        // The map is keyed by message. A repeated message keeps its first position but takes the
        // later entry's percentage, and error entries map to null.
        for(ReindexProgressMonitor.ProgressEntry entry : messages.toArray(new ProgressEntry[]{}))
        {
            result.put(entry.getMessage(), entry.getPrcntDouble());
        }
        return Collections.unmodifiableMap(result);
    }

    public Set<ReindexProgressMonitor.ProgressEntry> getEntries()
    {
        return new LinkedHashSet<ProgressEntry>(Arrays.asList(messages.toArray(new ProgressEntry[]{})));
    }

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
        // The repository id is reset whether finished is set to true or to false.
        currentIndexingRepoId = 0;
	}

    public Date getStartDate() {
        return startDate;
    }

    public Double getPcntForLastStage()
    {
        ProgressEntry[] copy = messages.toArray(new ProgressEntry[]{});
        // Uses the percentage of the most recently added entry, which may be an error entry rather
        // than the current task. Returns 0 when there are no entries or the last one is an error
        // entry, which has no percentage.
        Double last = copy.length > 0 ? copy[copy.length-1].getPrcntDouble() : null;
        return last != null ? last : Double.valueOf(0D);
    }

    /**
     * The total is ignored; entries are created one at a time by beginTask.
     */
    @Override
    public void start(int totalTasks)
    {
    }

    @Override
    public void beginTask(String taskName, int maxUnits)
    {
        // The new entry replaces the previous current one, which stays in the set with its last
        // percentage. The unit total is replaced as well, so it only ever applies to the newest
        // task.
        currentTaskUnits = maxUnits;
        ReindexProgressMonitor.ProgressEntry progressEntry = new ReindexProgressMonitor.ProgressEntry(taskName, 0.0D);
        currentTaskEntry = progressEntry;
        messages.add(progressEntry);
    }

    @Override
    public void update(int units)
    {
        ReindexProgressMonitor.ProgressEntry progressEntry = getCurrentProgressEntry();
        if (progressEntry == null) {
            return; // JGit's protocol v2 fetch reports progress before any task has begun
        }
        Integer cnt = progressEntry.getPrcntInteger();
        cnt = cnt+units;
        progressEntry.setPrcntInteger(cnt);
        // Integer division gives whole percentages. For example, with maxUnits 200, updates of 50
        // and then 30 make cnt 80, and 80*100/200 = 40.0. With maxUnits 3 and cnt 1 the result is
        // 33.0. A task started with 0 units stays at 0.
        Double pcnt = currentTaskUnits != 0 ? new Double(cnt*100/currentTaskUnits) : 0D;
        progressEntry.setPrcntDouble(pcnt);
    }

    /**
     * Sets the percentage directly and leaves the unit counter unchanged.
     */
    public void update(Double prcnt)
    {
        ReindexProgressMonitor.ProgressEntry progressEntry = getCurrentProgressEntry();
        progressEntry.setPrcntDouble(prcnt);
    }

    @Override
    public void endTask()
    {
        ReindexProgressMonitor.ProgressEntry progressEntry = getCurrentProgressEntry();
        // Forces 100 no matter how many units were counted. The entry stays current until the next
        // beginTask.
        progressEntry.setPrcntDouble(100.0D);
    }

    @Override
    public boolean isCancelled()
    {
        // Always false, so any JGit operation using this monitor runs until it ends.
        return false;
    }

    public ReindexProgressMonitor.ProgressEntry getCurrentProgressEntry()
    {
        return currentTaskEntry;
    }

    public void addError(String error)
    {
       addError(error, null, false);
    }

    public void addError(Throwable ex)
    {
        // When the exception has no message, its toString is stored instead. This overload passes
        // true for the validation flag and keeps the exception on the entry.
        addError(ex.getMessage() == null ? ex.toString() : ex.getMessage(), ex, true);
    }

    public void addValidationError(String error)
    {
        addError(error, null, true);
    }

    public Integer getCurrentIndexingRepoId() {
        return currentIndexingRepoId;
    }

    public void setCurrentIndexingRepoId(Integer currentIndexingRepoId) {
        this.currentIndexingRepoId = currentIndexingRepoId;
    }

    private void addError(String error, Throwable ex, boolean isValidationError)
    {
        // A null or empty message becomes "Unknown error", so every error entry has a non-empty
        // message for getMessages.
        if (StringUtils.isEmpty(error))
        {
            error = "Unknown error";
        }
        ReindexProgressMonitor.ProgressEntry progressEntry = new ReindexProgressMonitor.ProgressEntry(error);
        progressEntry.setError(true);
        progressEntry.setValidationError(isValidationError);
        progressEntry.setException(ex);
        messages.add(progressEntry);
    }
}
