/*
 * Shows log text in a Swing window that has a fixed "log" tab plus further tabs created on demand
 * by title, each a read-only text area in a vertical scroll pane. Both log and tab hand their text
 * to display, which rebuilds the tab's text, trims it to the newest characters and scrolls to the
 * bottom. Each scroll in display bumps a counter under scrollbarLock. A background thread checks
 * that counter every 500 ms and, once updates have stopped, asks the Swing event thread to scroll
 * the selected tab to its end. Closing the window only minimises it.
 */
package valrorel.eft.common.log;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class EPSLoggerView extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final int MAX_LINES = 500;
	/**
	 * Upper bound on the characters kept in one tab; display cuts whole leading lines to stay
	 * within it.
	 */
	private static final int MAX_CHARS = 20000;

	private JTabbedPane backgroundPanel;

	/**
	 * One tab: tab() finds it by title, panel is what the tabbed pane shows, and textArea holds
	 * that tab's whole text.
	 */
	private class LoggerPanel
	{
		private String title;
		private JPanel panel;
		private JScrollPane scrollPane;
		private JTextArea textArea;

		private LoggerPanel(String title)
		{
			this.title = title;
			panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			scrollPane = new JScrollPane();
			scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			textArea = new JTextArea();
			textArea.setFont(new Font("Courier New", Font.PLAIN, 12));
			textArea.setEditable(false);
			scrollPane.setViewportView(textArea);
			panel.add(scrollPane);
		}
	}

	private LoggerPanel logTab;
	/**
	 * Extra tabs in the order they were created; logTab sits at tab index 0, so entry i here is
	 * tab index i+1, which scrollbarToEnd relies on.
	 */
	private List<LoggerPanel> tabList = new ArrayList<LoggerPanel>();

	/**
	 * Number of scrolls display made since the controller last looked; the controller caps it at
	 * 1. It is shared by display callers, the controller thread and the tab listener, so it is
	 * only touched under scrollbarLock.
	 */
	private int scrollbarUpdateCount = 0;
	private final Object scrollbarLock = new Object();
	private ScrollBarController scrollBarController;

	private class ScrollBarController implements Runnable
	{
		private Thread scrollBarControllerThread;

		public void start()
		{
			scrollBarControllerThread = new Thread(this, "EPSLogger ScrollBarController");
			scrollBarControllerThread.start();
		}

		public void run()
		{
			try
			{
				// Runs until sleep or anything else throws, at which point the empty catch ends
				// the thread.
				while (1==1)
				{
					Thread.sleep(500);
					boolean scroll = false;
					synchronized (scrollbarLock)
					{
						// Scrolls only after one quiet interval: three display calls in one tick
						// leave 3, the next tick lowers it to 1, and if no call comes before the
						// following tick that tick scrolls and resets to 0.
						if (scrollbarUpdateCount > 1)
							scrollbarUpdateCount = 1;
						else if (scrollbarUpdateCount == 1)
						{
							scroll = true;
							scrollbarUpdateCount = 0;
						}
					}
					if (scroll)
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								scrollbarToEnd();
							}
						});
				}
			}
			catch (Exception ex) {  }
		}
	}

	public EPSLoggerView()
	{
		setTitle("LogViewer");
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.X_AXIS));
		// Together with the window listener below, closing the window minimises it instead of
		// disposing it.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);

		backgroundPanel = new JTabbedPane();
		// On a tab switch, the new tab jumps to its end and the pending count is cleared so the
		// controller does not scroll again.
		backgroundPanel.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent evt) {
				scrollbarToEnd();
				synchronized (scrollbarLock) { scrollbarUpdateCount = 0; }
			}
		});
		scrollBarController = new ScrollBarController();
		scrollBarController.start();

		logTab = new LoggerPanel("log");
		backgroundPanel.addTab(logTab.title, logTab.panel);

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				setState(javax.swing.JFrame.ICONIFIED);
			}
		});

		getContentPane().add(backgroundPanel);

		backgroundPanel.setPreferredSize(new Dimension(600, 400));
		backgroundPanel.setSelectedIndex(0);
		pack();

		setLocation(200,200);
		setState(javax.swing.JFrame.ICONIFIED);
		setVisible(true);
	}

	private void scrollbarToEnd()
	{
		try
		{
			int index = backgroundPanel.getSelectedIndex();
			LoggerPanel selectedTab = null;
			// Tab index 0 is the fixed log tab and index n maps to tabList entry n-1; other
			// indexes leave selectedTab null and nothing scrolls.
			if (index == 0) selectedTab = logTab;
			else if (index <= tabList.size()) selectedTab = tabList.get(index-1);
			if (selectedTab != null)
			{
				JScrollPane scrollPane = selectedTab.scrollPane;
				scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
			}
		}
		catch (Throwable wex) { }
	}

	public void log (String text)
	{
		display(text, logTab);
	}

	public void tab(String tabTitle, String text)
	{
		LoggerPanel tab = null;
		boolean found = false;
		// Exact title match, first hit wins, and only tabList is searched, so tab("log", ...)
		// creates a separate tab rather than reusing logTab.
		for (int i = 0; !found && (i < tabList.size()); i++)
		{
			tab = tabList.get(i);
			if (tab.title.equals(tabTitle)) found = true;
		}
		if (!found)
		{
			tab = new LoggerPanel(tabTitle);
			tabList.add(tab);
			backgroundPanel.addTab(tab.title, tab.panel);
		}
		display(text, tab);
	}

	/**
	 * The full text is read, extended and written back on every call, so cost grows with the tab's
	 * size up to MAX_CHARS.
	 */
	public void display(String text, LoggerPanel panel)
	{
		try
		{
			JTextArea textArea = panel.textArea;
			JScrollPane scrollPane = panel.scrollPane;
			String oldText = textArea.getText();
			String newText;

			// An empty tab gets no leading newline.
			if (!oldText.equals("")) newText = oldText + "\n" + text;
			else newText = text;

			// Example: at 20050 characters the search for a newline starts at index 50 and the
			// text is cut after that newline; if that span has no newline, indexOf gives -1, the
			// cut starts at 0 and the text is kept whole.
			if (newText.length() > MAX_CHARS)
				newText = newText.substring(newText.indexOf('\n', newText.length()-MAX_CHARS)+1);

			textArea.setText(newText);
			// Scrolls at once and also records a request, so the controller scrolls again after
			// the updates stop.
			if (scrollPane.isVisible())
			{
				scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
				synchronized (scrollbarLock) { scrollbarUpdateCount++; }
			}
		}
		catch (Throwable wex) { }
	}

}
