/*
 * Problem-report callbacks: a report from a view with contact info, a submit with summary and
 * detail, and a closed notification.
 */
package jp.co.telteno.kakooyo.popup;

import jp.co.telteno.kakooyo.view.ReportProblemView;

public interface ReportListener
{
	void onReport(ReportProblemView view, String contactInfo);
	void onSubmit(String summary, String detail);
	void onReportClosed();
}
