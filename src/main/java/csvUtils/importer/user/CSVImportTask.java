/*
 * Reports CSV import progress through a JavaFX Task. The constructor binds a caller's
 * DoubleProperty to the task's progress. Callers then store the current line number, and each run
 * of call() publishes processed/total as progress. The count lives in an AtomicInteger so it can
 * be set on one thread and read on the task's worker thread.
 */
package csvUtils.importer.user;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.concurrent.Task;

public class CSVImportTask extends Task<Void> 
{
	private final AtomicInteger    numberLinesProcessed;	  
	private final int              numberLinesTotal;
	
	
	/*==========================================
	 * Construction
	 */
	public CSVImportTask(final DoubleProperty progressBarProperty,
							final int            numberLinesTotal)
	{
		this.numberLinesTotal     = numberLinesTotal;	
		this.numberLinesProcessed = new AtomicInteger(0);
		
		// Once bound, the caller's property follows every later updateProgress from this task.
		progressBarProperty.bind(this.progressProperty());
	}
	
	public ReadOnlyDoubleProperty getProgressProperty()
	{ 
		return progressProperty(); 
	}
	
	/*==========================================
	 * Task methods
	 */
	public void setNumberLinesProcessed(final int lineNum)
	{
		this.numberLinesProcessed.set(lineNum);
	}

		
	public void stop()
	{
		cancel();
	}
	
	
	@Override
	protected Void call() throws Exception 
	{
		// Progress changes only when call() runs.
		updateProgress(this.numberLinesProcessed.get(), this.numberLinesTotal);
		return null;
	}
}
