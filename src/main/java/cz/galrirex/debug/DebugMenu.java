/*
 * Builds a fixed list of debug commands, shows them under a DEBUG submenu of an options menu, and
 * runs a picked one off the GUI thread. init must run first to store the activity and fill the
 * list. fillMenu then adds one item per command and registers it by title, which isMenuCommand and
 * execute need in order to find it. execute calls preRun on the caller's thread and run on a new
 * thread, then postRun and the optional toast back on the GUI thread through the stored activity.
 */
package cz.galrirex.debug;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.Toast;

import cz.galrirex.aloisnebel.DownloadAgent;
import cz.galrirex.aloisnebel.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DebugMenu implements IDebugSwitch {

	static Activity context;
	/**
	 * Each call to init appends four more commands, so calling it twice lists every one twice.
	 */
	static ArrayList<DebugCommand> cmds = new ArrayList<DebugCommand>();
	/**
	 * Keyed by menu title, so of two commands with the same name only the later one can be
	 * reached.
	 */
	static HashMap<String, DebugCommand> map = new HashMap<String, DebugCommand>(); 
	
	public static void init(Activity c) {
		
		context = c;
		
		cmds.add(new DebugCommand() {
			@Override
			public void run() {
				MainActivity.instance.settingsManager.deleteData();
			}

			@Override
			String getName() {
				return "Clear settings";
			}
			
			@Override
			String postMessage() {
				return "settings cleared";
			}
		});
		
		cmds.add(new DebugCommand() {
			@Override
			public void run() {
				MainActivity.instance.onPurchaseStateChanged2_test();
			}

			@Override
			String getName() {
				return "Toggle locked";
			}
			
			@Override
			String postMessage() {
				return null;
			}
		});
		
		cmds.add(new DebugCommand() {
			@Override
			public void run() {
				DownloadAgent.deleteDataFiles();
			}

			@Override
			String getName() {
				return "Delete data";
			}
		});
		
		cmds.add(new DebugCommand() {
			@Override
			public void run() {
				DownloadAgent.debugCorruptData();
			}

			@Override
			String getName() {
				return "Corrupt data";
			}
		});
		
	}
	
	public static List<DebugCommand> getCommands() {
		return cmds;
	}
	
	public static void fillMenu(Menu menu) {
		
		SubMenu s = menu.addSubMenu("DEBUG");
		
		for(DebugCommand c : cmds) {
			map.put(c.getName(), c);
			s.add(c.getName());
		}

	}
	
	public static boolean isMenuCommand(Object c) {
		
		MenuItem m = (MenuItem) c;
		
		// The submenu header itself is titled DEBUG and counts as a debug item; any other title
		// belongs here only if fillMenu registered it.
		if(!"DEBUG".equals(m.getTitle())) {
			DebugCommand dc = map.get(m.getTitle());
			
			return dc != null;
		}
		
		return true;
		
	}

	public static void execute(Object c) {
		
		MenuItem m = (MenuItem) c;
		
		if(!"DEBUG".equals(m.getTitle())) {
			
			final DebugCommand dc = map.get(m.getTitle());
			
			dc.preRun();
			
			new Thread() {
				@Override
				public void run() {
					dc.run();
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							
							dc.postRun();
							
							// postMessage is asked twice, and a null result, as from Toggle
							// locked, shows no toast.
							if(dc.postMessage() != null) {
								Toast.makeText(context, dc.postMessage(), Toast.LENGTH_SHORT).show();
							}
							
						}
					});
				};
			}.start();
			
		}
		
	}
	
	public static boolean hasCommands() {
		return !cmds.isEmpty(); 
	}
	
}
