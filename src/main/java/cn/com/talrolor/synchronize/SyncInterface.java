/*
 * Contract for a sync job: one no-argument sync(), implemented by SummaryPriceSync.
 */
package cn.com.talrolor.synchronize;

public interface SyncInterface
{
	public void sync();
}
