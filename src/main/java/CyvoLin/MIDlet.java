/*
 * Abstract base MIDlet that keeps download tasks, cookie strings, clipboard snippets and user
 * settings in record stores, and offers a settings form and a cookie manager. The constructor
 * stores the instance in m and the display, then loadSettings reads the settings, the download
 * tasks through loadDownloads, and the cookies. Each store holds its data in record 1 as a run of
 * DataOutputStream values. Readers loop until the data runs out and take the resulting exception
 * as the end. commandAction routes the settings and cookie screens' commands by command type and
 * priority, and the whole set of record stores can be written to, or restored from, the file at
 * DownLoad.backupPath.
 */
package CyvoLin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public abstract class MIDlet extends javax.microedition.midlet.MIDlet implements CommandListener {
	/**
	 * Shared with Panel and TextBox for switching screens; set once in the constructor.
	 */
	static Display display;
	/**
	 * The running instance; also the command listener of the settings form.
	 */
	public static MIDlet m;
	/**
	 * Screen that Save and Back on the settings form return to; set by showSettings.
	 */
	private static Displayable backDisplayable;
	private static final Command backCommand = new Command("Back ", Command.BACK, 1);
	/**
	 * Maps the text entered in the editor's Host field to a cookie string; filled by loadSettings,
	 * edited in the cookie manager, and written to storage only by saveCookies.
	 */
	private static Hashtable cookies = new Hashtable();
	/**
	 * Writes every DownLoadView entry as url, folder, fileName, message, downloaded, totalSize,
	 * resumable and finished, the same order loadDownloads reads back. With no entries, an
	 * existing record is blanked rather than deleted, so record id 1 stays in place. Failures are
	 * swallowed and not reported.
	 */
	static void saveDownloads() {
		Enumeration infos = DownLoadView.infoElements();
		try {
			RecordStore rs = RecordStore.openRecordStore("chen_download_rms", true);
			if (!infos.hasMoreElements() && rs.getNumRecords() > 0) {
				rs.setRecord(1, new byte[0], 0, 0);
				rs.closeRecordStore();
				return;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			while (infos.hasMoreElements()) {
				DownLoadInfo info = (DownLoadInfo) infos.nextElement();
				dos.writeUTF(info.url);
				dos.writeUTF(info.folder);
				dos.writeUTF(info.fileName);
				dos.writeUTF(info.message);
				dos.writeInt(info.downloaded);
				dos.writeInt(info.totalSize);
				dos.writeBoolean(info.resumable);
				dos.writeBoolean(info.finished);
			}
			dos.flush();
			dos.close();
			byte[] bytes = baos.toByteArray();
			// The first save creates record 1 with addRecord; later saves overwrite it.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, bytes, 0, bytes.length);
			} else {
				rs.addRecord(bytes, 0, bytes.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	/**
	 * Opens without creating, so a missing store throws and is skipped. Records of 2 bytes or
	 * fewer are ignored, which covers a blanked record. Entries are read until readUTF hits the
	 * end of the data and the catch ends the loop. Finished entries go to the finished list, and
	 * the others are wrapped in a new DownLoad.
	 */
	private static void loadDownloads() {
		try {
			RecordStore rs = RecordStore.openRecordStore("chen_download_rms", false);
			byte[] data;
			if ((data = rs.getRecord(1)) != null && data.length > 2) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				try {
					while (true) {
						String url = dis.readUTF();
						DownLoadInfo info = new DownLoadInfo();
						info.url = url;
						info.folder = dis.readUTF();
						info.fileName = dis.readUTF();
						info.message = dis.readUTF();
						info.downloaded = dis.readInt();
						info.totalSize = dis.readInt();
						info.resumable = dis.readBoolean();
						info.finished = dis.readBoolean();
						if (info.finished) {
							DownLoadView.addFinished(info);
						} else {
							DownLoadView.addActive(new DownLoad(info));
						}
					}
				} catch (Exception e) {
					dis.close();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	/**
	 * Exact-match lookup that returns null unless url equals a stored key exactly.
	 */
	static String getCookie(String url) {
		return (String) cookies.get(url);
	}
	/**
	 * Same layout as the downloads: record 1 holds alternating key and value UTF strings, and an
	 * empty table blanks an existing record.
	 */
	private static void saveCookies() {
		try {
			RecordStore rs = RecordStore.openRecordStore("chen_cookie_rms", true);
			if (cookies.isEmpty() && rs.getNumRecords() > 0) {
				rs.setRecord(1, new byte[0], 0, 0);
				rs.closeRecordStore();
				return;
			}
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			String key;
			for (Enumeration enu = cookies.keys(); enu.hasMoreElements();) {
				key = (String) enu.nextElement();
				dos.writeUTF(key);
				dos.writeUTF((String) cookies.get(key));
			}
			dos.flush();
			dos.close();
			byte[] bytes = baos.toByteArray();
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, bytes, 0, bytes.length);
			} else {
				rs.addRecord(bytes, 0, bytes.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	private static final Command saveCommand = new Command("Save ", Command.OK, 1);
	private static final Command cookieCommand = new Command("Cookie manage", Command.HELP, 1);
	private static final Command backupCommand = new Command("Backup records", Command.STOP, 1);
	private static final Command importCommand = new Command("Import backups", Command.EXIT, 1);
	/**
	 * Field order matters: the OK branch of commandAction reads items 0, 1 and 2 by index as the
	 * backup path, the download path and the menu key.
	 */
	public static void showSettings(Displayable back) {
		backDisplayable = back;
		Form form = new Form("Setting");
		form.setCommandListener(m);
		form.addCommand(saveCommand);
		form.addCommand(backCommand);
		form.addCommand(cookieCommand);
		form.addCommand(backupCommand);
		form.addCommand(importCommand);
		form.append(new TextField("Backup path", DownLoad.backupPath, 256, 0));
		form.append(new TextField("Download path", DownLoad.savepath, 256, 0));
		form.append(new TextField("The key value of the menu ", String.valueOf(Panel.key), 10, 0));
		display.setCurrent(form);
	}
	/**
	 * Replaces the list contents with the stored snippets in stored order, newest first. If the
	 * store is missing, the open throws before deleteAll and the list is left as it was.
	 */
	static void loadCuts(List list) {
		try {
			RecordStore rs = RecordStore.openRecordStore("chen_cut_rms", false);
			byte[] data;
			if ((data = rs.getRecord(1)) != null) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				list.deleteAll();
				try {
					while (true) {
						list.append(dis.readUTF(), null);
					}
				} catch (Exception e) {
					dis.close();
				}
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	/**
	 * Prepends text: the new string is written first, every existing string is copied after it,
	 * and the result replaces record 1. Null or empty text is ignored.
	 */
	static void addCut(String text) {
		if (text == null || text.length() <= 0) {
			return;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("chen_cut_rms", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeUTF(text);
			if (rs.getNumRecords() > 0) {
				byte[] data;
				if ((data = rs.getRecord(1)) != null) {
					DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
					try {
						while (true) {
							dos.writeUTF(dis.readUTF());
						}
					} catch (Exception e) {
						dis.close();
					}
				}
				dos.flush();
				dos.close();
				rs.setRecord(1, baos.toByteArray(), 0, baos.size());
			} else {
				dos.flush();
				dos.close();
				rs.addRecord(baos.toByteArray(), 0, baos.size());
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	/**
	 * Rewrites record 1, replacing every string equal to original with repl, or dropping it when
	 * repl is null. For example, stored [a, b, a] with original a and repl null becomes [b].
	 */
	static void updateCut(String original, String repl) {
		if (original == null || original.length() <= 0) {
			return;
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("chen_cut_rms", false);
			if (rs.getNumRecords() > 0) {
				byte[] data;
				if ((data = rs.getRecord(1)) == null) {
					rs.closeRecordStore();
					return;
				}
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// The loop ends when readUTF throws at the end of the data.
				for (String n; true;) {
					try {
						if (!original.equals(n = dis.readUTF())){
							dos.writeUTF(n);			
						}else{
							if(repl!=null){
								dos.writeUTF(repl);
							}
						}
					} catch (Exception e) {
						break;
					}
				}
				dis.close();
				dos.close();
				rs.setRecord(1, baos.toByteArray(), 0, baos.size());
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
	/**
	 * The cookie commands share type SCREEN and are told apart by priorities 18 to 21, so those
	 * values must stay distinct.
	 */
	private static final Command cookieAdd = new Command("Add ", Command.SCREEN, 18);
	private static final Command cookieEdit = new Command("Edit", Command.SCREEN, 20);
	private static final Command cookieDelete = new Command("Delete", Command.SCREEN, 19);
	private static final Command cookieSave = new Command("Save ", Command.SCREEN, 21);

	/**
	 * The list shown by the cookie manager; rebuilt each time the HELP command runs.
	 */
	private List cookieList;
	/**
	 * Index of the entry being edited, or -1 when the editor was opened by Add.
	 */
	private int editIndex;

	/**
	 * Dispatches on command type: OK is Save on settings, BACK returns, ITEM belongs to the cookie
	 * editor, SCREEN to the cookie list by priority, STOP runs backup, EXIT runs import and HELP
	 * opens the cookie manager. Any other command of one of these types would take the same
	 * branch.
	 */
	public void commandAction(Command c, Displayable d) {
		switch (c.getCommandType()) {
			case Command.OK :
				Form form = (Form) d;
				DownLoad.backupPath = ((TextField) form.get(0)).getString();
				DownLoad.savepath = ((TextField) form.get(1)).getString();
				try {
					// A non-numeric key leaves Panel.key unchanged, but the paths are still saved.
					Panel.key = Integer.parseInt(((TextField) form.get(2)).getString());
				} catch (NumberFormatException e) {
				}
				try {
					RecordStore rsset = RecordStore.openRecordStore("chen_set_rms", true);
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(out);
					// Layout must match loadSettings: two UTF strings, then an int.
					dos.writeUTF(DownLoad.backupPath);
					dos.writeUTF(DownLoad.savepath);
					dos.writeInt(Panel.key);
					dos.close();
					byte[] bytes = out.toByteArray();
					if (rsset.getNumRecords() > 0) {
						rsset.setRecord(1, bytes, 0, bytes.length);
					} else {
						rsset.addRecord(bytes, 0, bytes.length);
					}
					rsset.closeRecordStore();
				} catch (Exception e) {
				}
				display.setCurrent(backDisplayable);
				break;
			case Command.BACK :
				display.setCurrent(backDisplayable);
				break;
			case Command.ITEM :
				// priority 22 is the editor's confirm command, 23 its cancel command
				if (c.getPriority() == 22) {
					form = (Form) d;
					String path = ((TextField) form.get(0)).getString();
					String cookie = ((TextField) form.get(1)).getString();
					// An edit may rename the host, so the old key is removed before the new one is
					// stored, which avoids leaving both.
					if (editIndex >= 0) {
						cookies.remove(cookieList.getString(editIndex));
						cookieList.set(editIndex, path, null);
					} else {
						cookieList.append(path, null);
					}
					cookies.put(path, cookie);
				}
				// Cancel, priority 23, comes straight here with no changes.
				display.setCurrent(cookieList);
				break;
			case Command.SCREEN :
				switch (c.getPriority()) {
					case 18 :
						editIndex = -1;
						showCookieEditor("", "");
						break;
					case 19 :
						try {
							// With nothing selected the index is -1 and the call throws, which is
							// caught and ignored.
							cookies.remove(((List) d).getString(((List) d).getSelectedIndex()));
							cookieList.delete(((List) d).getSelectedIndex());
						} catch (Exception e) {
						}
						break;
					case 21 :
						// Only this command writes the cookie table to storage; the other cookie
						// commands change only the in-memory table.
						saveCookies();
						break;
					case 20 :
						try {
							this.editIndex = ((List) d).getSelectedIndex();
							showCookieEditor(((List) d).getString(editIndex), (String) cookies.get(((List) d).getString(editIndex)));
						} catch (Exception e) {
						}
						break;
				}
				break;
			case Command.STOP :
				backupRecords();
				break;
			case Command.EXIT :
				importBackups();
				break;
			case Command.HELP :
				// Built fresh from the current keys on each open; Hashtable key order is
				// unspecified.
				List list = new List("Cookie manage", List.IMPLICIT);
				(cookieList = list).setCommandListener(this);
				list.addCommand(cookieAdd);
				list.addCommand(cookieEdit);
				list.setSelectCommand(cookieEdit);
				list.addCommand(cookieDelete);
				list.addCommand(cookieSave);
				list.addCommand(backCommand);
				for (Enumeration enu = cookies.keys(); enu.hasMoreElements();) {
					list.append((String) enu.nextElement(), null);
				}
				list.setCommandListener(this);
				display.setCurrent(list);
				break;
		}

	}
	/**
	 * Confirm and Cancel use type ITEM with priorities 22 and 23, which commandAction checks.
	 */
	private void showCookieEditor(String path, String cookie) {
		Form form = new Form("Edit Cookie");
		form.append(new TextField("Host\uFF1A", path, 512, 0));
		form.append(new TextField("Cookie\uFF1A", cookie, 512, 0));
		form.setCommandListener(this);
		form.addCommand(new Command("Confirm ", Command.ITEM, 22));
		form.addCommand(new Command("Cancel", Command.ITEM, 23));
		display.setCurrent(form);
	}

	/**
	 * If the settings store is missing or unreadable, the menu key falls back to the menukey
	 * application property, then to KEY_NUM0. Downloads and cookies are loaded either way.
	 */
	private static void loadSettings() {
		try {
			RecordStore rsset = RecordStore.openRecordStore("chen_set_rms", false);
			byte[] bytes;
			if ((bytes = rsset.getRecord(1)) != null) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
				DownLoad.backupPath = dis.readUTF();
				DownLoad.savepath = dis.readUTF();
				Panel.key = dis.readInt();
				dis.close();
			}
			rsset.closeRecordStore();
		} catch (Exception e) {
			try {
				Panel.key = Integer.parseInt(m.getAppProperty("menukey"));
			} catch (Exception e2) {
				Panel.key = Canvas.KEY_NUM0;
			}
		}
		loadDownloads();
		try {
			RecordStore rsset = RecordStore.openRecordStore("chen_cookie_rms", false);
			byte[] bytes;
			if ((bytes = rsset.getRecord(1)) != null && bytes.length > 2) {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
				try {
					while (true) {
						cookies.put(dis.readUTF(), dis.readUTF());
					}
				} catch (Exception e) {
					dis.close();
				}
			}
			rsset.closeRecordStore();
		} catch (Exception e) {
		}
		// These defaults apply only while a path is still null after loading.
		if (DownLoad.backupPath == null) {
			DownLoad.backupPath = "file:///E:/opera5.rms";
		}
		if (DownLoad.savepath == null) {
			DownLoad.savepath = "file:///E:/download";
		}

	}
	// writes every record store as: name, then (id, length, data) per record, ended by an id of 0
	private static void backupRecords() {
		// truncate(0) empties an existing file; when it throws, the file is created instead.
		FileConnection fc = null;
		try {
			fc = (FileConnection) Connector.open(DownLoad.backupPath, Connector.WRITE);
			try {
				fc.truncate(0);
			} catch (Exception e) {
				fc.create();
			}
		} catch (Throwable e) {
			if (fc == null) {
				display.setCurrent(new Alert("fail " + e.toString()));
				return;
			}
		}
		DataOutputStream out;
		try {
			out = fc.openDataOutputStream();
		} catch (Exception e) {
			try {
				fc.close();
			} catch (Exception e2) {
			}
			display.setCurrent(new Alert("fail " + e.toString()));
			return;
		}
		RecordStore rs;
		try {
			RecordEnumeration re;
			int id;
			byte[] data;
			String[] paths = RecordStore.listRecordStores();
			// Each store is written as its name, then id, length and data for each record, then a
			// 0 that importBackups treats as the end of that store.
			for (int i = 0; i < paths.length; i++) {
				String path = paths[i];
				out.writeUTF(path);
				rs = RecordStore.openRecordStore(path, false);
				re = rs.enumerateRecords(null, null, false);
				while (re.hasNextElement()) {
					id = re.nextRecordId();
					data = rs.getRecord(id);
					out.writeInt(id);
					if (data != null && data.length > 0) {
						out.writeInt(data.length);
						out.write(data);
						out.flush();
					} else {
						// An empty record keeps its id, with length 0 and no data bytes.
						out.writeInt(0);
					}
				}
				out.writeInt(0);
				rs.closeRecordStore();
			}
		} catch (Throwable e) {
			display.setCurrent(new Alert("fail " + e.toString()));
			return;
		} finally {
			try {
				out.flush();
				out.close();
				fc.close();
			} catch (Exception e) {
			}
		}
		display.setCurrent(new Alert("ok"));
	}
	/**
	 * Reads the whole file into memory, then recreates each named store with its records at their
	 * original ids. A failing readUTF at the end of the data ends the import, and an id of 0 ends
	 * one store.
	 */
	private static void importBackups() {
		FileConnection fc;
		try {
			fc = (FileConnection) Connector.open(DownLoad.backupPath, Connector.READ);
		} catch (Throwable e) {
			display.setCurrent(new Alert("fail " + e.toString()));
			return;
		}
		RecordStore rs;
		try {
			InputStream in = fc.openInputStream();
			int size = (int) fc.fileSize();
			byte[] data = new byte[size];
			int left = size;
			// read may return fewer bytes than requested, so this loops until size bytes have
			// arrived.
			while (left > 0) {
				left -= in.read(data, size - left, left);
			}
			in.close();
			fc.close();
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
			byte[] empty = new byte[0];
			while (true) {
				String name;
				try {
					name = dis.readUTF();
				} catch (Exception e) {
					dis.close();
					break;
				}
				rs = RecordStore.openRecordStore(name, true);
				int id;
				while ((id = dis.readInt()) > 0) {
					int length = dis.readInt();
					// pad with empty records so the record id can be set directly
					while (rs.getNextRecordID() <= id) {
						rs.addRecord(empty, 0, 0);
					}
					// A zero-length record stays as the empty padding record.
					if (length > 0) {
						data = new byte[length];
						dis.readFully(data);
						rs.setRecord(id, data, 0, data.length);
					}
				}
				rs.closeRecordStore();
			}
		} catch (Throwable e) {
			display.setCurrent(new Alert("fail " + e.toString()));
			return;
		}
		display.setCurrent(new Alert("ok"));
	}
	/**
	 * Must run before Panel or TextBox use display or m; loadSettings needs m for getAppProperty.
	 */
	protected MIDlet() {
		m = this;
		display = Display.getDisplay(this);
		loadSettings();
	}

	// http URLs are downloaded in-app; the caller then gets an exception instead of a result
	public final boolean qlatformRequest(String url) {
		try {
			if (url.startsWith("http://")) {
				new DownLoad(url).start();
				throw new Exception();
			}
			return platformRequest(url);
		} catch (Throwable e) {
			// rethrow lets the caught Throwable escape a method that declares no checked
			// exceptions.
			throw MIDlet.<RuntimeException>rethrow(e);
		}
	}

	// rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
