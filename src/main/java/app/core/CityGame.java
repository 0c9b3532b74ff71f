package app.core;

import java.util.Random;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import app.citycentral.AppMain;

public final class CityGame {

	public int zoomLevel = 1;

	public static final int[] mapLimits = {445, 371};
	public static final byte[] dirOffsets = {1, 0, 4, -1, 0, 1, -1, 4, -1, 0, 0, -1, 0, -1, -1, 0};
	public int dirIndex = 0;
	public static final int[] paletteColors = {-1516628, -1528660, -8409669};
	public Random rng = new Random();

	public static long nowMillis;
	public long lastSaveTime = 0L;
	public static long prevTimeStamp = 0L;
	public static long timeStamp = 0L;
	public long lastPressTime = 0L;
	public long lastMoveTime = 0L;

	public static int returnState = 0;
	public static int previousState = 0;
	public static int subState = 0;
	public static int spareCounter = 0;

	public static short[] scrollPos = new short[2];
	public static byte[] scrollCell = new byte[2];

	public byte keyState;
	public static boolean running = true;
	public boolean keyHeld;
	public static boolean busy = false;
	public static boolean onWorldMap = true;
	public static boolean hasSelection = true;
	public static boolean inMainMenu = true;
	public static boolean redraw = true;
	public static boolean hudVisible = true;
	public static boolean useAnim = true;
	public static boolean reservedFlag = false;
	public static boolean reservedFlag2 = false;
	public static boolean isPaused;
	public static boolean loading;
	public static boolean dialogOpen;
	public static boolean hideLetterbox;
	public static boolean listScreen;
	public static boolean screenChanged;
	public static boolean gameActive;
	public static boolean timerRunning;
	public static boolean altReturn;
	public static boolean showCursor;
	public static boolean softkeysVisible;
	public static boolean dragging;
	public boolean fullAccess;
	public static int schemeIndex;
	public static long waitStartTime;
	public static int returnScreen;
	public static boolean depotMode;
	// A deal fails when its roll, 0..80 plus 10 a risk level, passes 100 - risk; it then costs
	// (30 + risk / 10) % of the money. 30 leaves each of the three levels a chance of both.
	public static int risk = 30;
	public static byte[] selectedLevels = new byte[4];
	public static boolean menuActive, authPending, introPending, needRefresh, paletteDirty;
	public boolean pending;
	public boolean canMove = true;
	public AppMain host;

	public static boolean[] pressedFlags = new boolean[6];
	public static int rightSoftIndex = 0;
	public static int leftSoftIndex = 1;
	public static int mode = 0;
	public static byte phase = 0;
	public static int pendingIndex = 0;
	public static int selectedIndex = 0;
	public static byte[] randomBuffer = new byte[4];
	private static Random shuffler = new Random();

	public static short[] lastPos = new short[2];
	public static byte cameraScrollFlags = 0;
	public static short[] startPos = new short[]{-1, -1};
	public static short[] defaultPos = new short[]{-1, -1};
	public static short[] homePos = new short[]{312, 250};
	public static short[] cursorPos = new short[2];
	public static short[] targetPos = new short[2];
	public static short[] moveBuf = new short[4];
	public static byte[] moveDelta = new byte[2];

	public long nextTickTime = 0L;
	public static byte tickCounter = 0;

	public static MultiTapInput keyReader;
	public static int screenState = 0;
	public static int bankIndex = 0;

	public static byte[] cellGrid = new byte[3000];
	public static short[][] tileImages;
	public static byte[] mapData;
	public static byte[][] spriteData;
	public static short[][] spriteImages;
	public static int[] statTable = new int[]{0, 0, 0, 0, 0};

	public static int counter;
	public static int money = 0;
	public static int spyCount;
	public static int level = 1;
	public static int gangType;
	public static int factionMark;
	public static char[] moneyChars = new char[]{'0', '0', '0', ' '};
	public static int tempCityIndex;
	public static String countryName = " ";
	public static String dialogText = "";
	public boolean autoSave = true;

	public static byte[] ownedCities = new byte[100];
	public static byte[] tapRecords = new byte[30];
	public static int lastTapPos;
	public static int lastTapTile;
	public static byte[] cityStatus = new byte[60];
	public static byte[] cityLevels = new byte[60];
	public static short[] cityData = new short[4];
	public static byte[] buildings = new byte[330];
	public static byte totalMarked = 0;

	public static boolean hasInput;
	public static boolean transitionDone;
	public static boolean introStarted;

	public static long slideStart;
	public static long elapsed;
	public static long panelSlideStart;
	public static boolean sliding;
	public static int boardX;
	public static int panelLimit;
	public static int panelOffX;
	public static int panelOffY;
	public static int panelSpeed;
	public static long prevTime;
	public static int scrollX;
	public static int scrollY;
	public static int baseX;
	public static int baseY;
	public static int screenWidth;
	public static boolean reachedEnd;
	public static long endStart;
	public static boolean endMark;
	public static long phaseStart;
	public static boolean phaseDone;
	public static int offsetX;
	public static int offsetY;
	public static long lastIntroTime;
	public static int textIndex = 0;

	public byte[] cellOwners = new byte[501];

	public static String[] playerNames = new String[101];
	public static String[] nameTable = new String[10];
	public static byte[] playerProfiles = new byte[202];
	public static short[] costTable = new short[14];

	public static boolean syncEnabled;
	public static boolean menuReady;
	public static boolean menuWait;
	public static char[] captionChars;

	public int currentCell;
	public static int targetCell;
	public static int originCell;
	public static int startCell;
	public static int endCell;
	public static boolean pendingConquest;
	public static boolean pendingMove = false;
	public static boolean syncPending;
	public static int dialogScreen;
	public static int dialogItemCount;

	public long nextSaveTime = 0L;
	public int[] raidMarks = new int[10];
	private byte lastOptionIndex;

	public static boolean clearNames = true;
	public static boolean pendingPurchase = false;
	public static boolean netBusy = false;
	public static boolean noPendingPurchase = false;
	public static boolean transactionRequested = false;
	public boolean isRecovering = true;

	public static final char[] copyrightPrefix = new char[]{'C', '.', 'A', '.'};

	public static int errorStep = 0;
	public static int errorX = 0;
	public static int errorY = 0;
	public static int errorCell = 0;
	public static int dashState = 0;
	public static int swayDirX = 1;
	public static int swayDirY = 1;
	public static int swayDirZ = 1;
	public static long lastSwayTime;
	public static long lastDropTime;

	public static Vector eventQueue = new Vector();
	public static CipherConfig currentEvent;
	public static boolean eventRunning = false;
	public static boolean eventBlocked = false;
	public static long lastTick = 0L;
	// A list's chosen row (AppMain.moveCursor) and its selection bar (Hud.drawSelectionBar), in
	// pixels: stepScroll slides the bar toward the chosen row.
	public static int scrollCurrent = 0;
	public static int scrollTarget = 0;

	public boolean introDone = false;

	public static final int[] purchaseCosts = new int[]{5, 8, 3};
	public static int selectedOwner = 0;
	public static short[] sinTable;

	static {
		byte[] weights = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 3, 6, 6, 3, 3, 3, 3, 3, 3,
				2, 2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
	}

	public CityGame(AppMain host) {
		byte[] directions = {0, -1, 1, 0, 0, 1, -1, 0, 1, -1, 1, 1, -1, 1, -1, -1, 0, -2, 2, 0, 0, 2, -2, 0};
		this.host = host;
		keyReader = AppMain.charMap;
		timeStamp = 0L;
		scrollPos[0] = 0;
		scrollPos[1] = 0;
		scrollCell[0] = (byte) (scrollPos[0] / 8);
		scrollCell[1] = (byte) (scrollPos[1] / 8);
		mode = 15;
		screenState = 3;
		busy = false;

		initHost();
	}

	public final void openUrl(String url) {
		try {
			((MIDlet) host).platformRequest(url);
			return;
		} catch (Exception e) {
			return;
		}
	}

	public static boolean tapCell(int cell) {
		pruneTaps();
		int cellX = cell % 25;
		int cellY = cell / 25;
		int tileX = cursorPos[0] / 77;
		int tileY = cursorPos[1] / 97;
		int tapFingerprint = tileY * 6 + tileX;

		for (int k = 0; k < 10; k++) {
			if (cellX + 1 == tapRecords[k * 3 + 0] && cellY + 1 == tapRecords[k * 3 + 1]) {
				tapRecords[k * 3 + 2]++;
				if (tapRecords[k * 3 + 2] <= 4) {
					if (lastTapPos != cell || lastTapTile != tapFingerprint) {
						lastTapTile = tapFingerprint;
						lastTapPos = cell;
						return true;
					}
				}
				lastTapTile = tapFingerprint;
				lastTapPos = cell;
				return false;
			}
		}

		for (int k = 0; k < 10; k++) {
			if (0 == tapRecords[k * 3 + 0] && 0 == tapRecords[k * 3 + 1]) {
				tapRecords[k * 3 + 0] = (byte) (cellX + 1);
				tapRecords[k * 3 + 1] = (byte) (cellY + 1);
				tapRecords[k * 3 + 2]++;

				if (tapRecords[k * 3 + 2] <= 4) {
					if (lastTapPos != cell || lastTapTile != tapFingerprint) {
						lastTapTile = tapFingerprint;
						lastTapPos = cell;
						return true;
					}
				}
				lastTapTile = tapFingerprint;
				lastTapPos = cell;
				return false;
			}
		}

		lastTapTile = tapFingerprint;
		lastTapPos = cell;

		return true;
	}

	private static void pruneTaps() {
		for (int k = 0; k < 10; k++) {
			if (findOwnedIndex(tapRecords[k * 3 + 0] - 1, tapRecords[k * 3 + 1] - 1) == -1) {
				tapRecords[k * 3 + 0] = 0;
				tapRecords[k * 3 + 1] = 0;
				tapRecords[k * 3 + 2] = 0;
			}
		}
	}

	private static void resetGame() {
		timeStamp = 0L;

		scrollPos[0] = 0;
		scrollPos[1] = 0;
		scrollCell[0] = (byte) (scrollPos[0] / 8);
		scrollCell[1] = (byte) (scrollPos[1] / 8);
		mode = 15;
		screenState = 3;
		busy = false;

		GameCanvas.startRunning();
		GameCanvas.screenState = 0;
		AppMain.initialized = true;

		AppMain.loader.initialize();

		Loader.state = 0;
		isPaused = false;
		Loader.ready = true;
		syncPending = true;
		Loader.forceRefresh = false;
		Loader.resetRequested = false;
		pendingConquest = false;
		syncEnabled = false;
		Loader.finished = false;
		Loader.active = false;
		AppMain.running = false;
		Loader.opened = false;

		if (DataSync.serverUrl == null) {
			DataSync.loginUrl = new StringBuffer().append(AppMain.pgUrl).append("/pg/mi").toString();
			DataSync.fallbackUrl = new StringBuffer().append(AppMain.ccUrl).append("/centralcity/new").toString();
			DataSync.serverUrl = new StringBuffer().append(AppMain.ccUrl).append("/centralcity/cc").toString();
		}

		scrollX = 0;
		scrollY = 0;
		offsetY = 0;
		offsetX = 0;
		showCaption(offsetX, offsetY);

		panelOffX = 0;

		screenState = 1;
	}

	private void initHost() {
		host.startLoader();
		System.currentTimeMillis();
	}

	public static void update2() {
	}

	public static void shutdown() {
	}

	public static void saveProgress() {
		AppMain.saveRecord("money", intToBytes(money), 0);
		AppMain.saveRecordPair("dibu", ownedCities, buildings);
	}

	public static void markOwnedCells() {
		int cells = ownedCities.length / 10;
		totalMarked = 0;
		for (int k = 0; k < cells; k++) {
			if (ownedCities[k * 10 + 0] == -1)
				continue;
			int cellIndex = (ownedCities[k * 10 + 1] * 25 + ownedCities[k * 10 + 0]) * 6 + 4;

			cellGrid[cellIndex] = (byte) ((cellGrid[cellIndex] & 0xFC) | 0x02);
			totalMarked++;
		}
	}

	public static void notifyHost(int step) {
		Loader.setState(step);
	}

	// Bits de direccion: 1 arriba, 2 derecha, 4 abajo, 8 izquierda
	private void applyKey(boolean pressed, char keyCode) {
		switch (keyCode) {
		case '\u0003':
		case '4':
			keyState = pressed ? (byte) (keyState | 8) : (byte) (keyState & 247);
			break;
		case '\u0004':
		case '6':
			keyState = pressed ? (byte) (keyState | 2) : (byte) (keyState & 253);
			break;
		case '\u0005':
		case '2':
			keyState = pressed ? (byte) (keyState | 1) : (byte) (keyState & 254);
			break;
		case '\u0006':
		case '8':
			keyState = pressed ? (byte) (keyState | 4) : (byte) (keyState & 251);
			break;
		default:
			return;
		}
	}

	private void updateHold() {
		if (busy) return;
		if (keyHeld) {
			if ((nowMillis - lastPressTime) >= 1000L) {
				lastPressTime = nowMillis;
				zoomLevel++;
				zoomLevel = (zoomLevel > 2) ? 2 : zoomLevel;
			}
		}

		if ((keyState & 1) == 1) {
			moveCursor(1, -1);
		} else if ((keyState & 8) == 8) {
			moveCursor(0, -1);
		} else if ((keyState & 4) == 4) {
			moveCursor(1, 1);
		} else if ((keyState & 2) == 2) {
			moveCursor(0, 1);
		}
	}

	private void moveCursor(int dim, int delta) {
		int size = 0;
		int limit = 0;
		switch (mode) {
			case 3:
				size = (dim == 1) ? 97 : 77;
				limit = mapLimits[dim];
				break;
			case 7:
				size = 25;
				limit = (dim == 0) ? 625 : 500;
				break;
			default:
				break;
		}
		tryMove(dim, delta * size, limit);
	}

	private void tryMove(int axis, int step, int border) {
		if (!canMove)
			return;

		int newValue = cursorPos[axis] + step;

		if (newValue >= 0 && newValue < border) {
			moveBuf[2 + axis] = (short) newValue;
			moveBuf[2 + ((axis + 1) % 2)] = cursorPos[(axis + 1) % 2];

			canMove = false;
			phase = 2;
		}

		GameCanvas.centerCamera();
		markCameraScroll();
	}

	/** Lee 2 bytes little-endian y devuelve un short (0..65535) como int. */
	public static int readShortAt(byte[] buffer, int offset) {
		return (buffer[offset] & 0xFF) | ((buffer[offset + 1] & 0xFF) << 8);
	}

	public static byte[] intToBytes(int v) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (v & 0xFF);
		bytes[1] = (byte) ((v >> 8) & 0xFF);
		bytes[2] = (byte) ((v >> 16) & 0xFF);
		bytes[3] = (byte) ((v >> 24) & 0xFF);
		return bytes;
	}

	public static int readIntAt(byte[] bytes) {
		return (bytes[0] & 0xFF) |
				((bytes[1] & 0xFF) << 8) |
				((bytes[2] & 0xFF) << 16) |
				((bytes[3] & 0xFF) << 24);
	}

	private void handleKey(char key) {
		if (GameCanvas.screenState == 103)
			return;

		if (mode == 32) {
			Hud.screen = -1000;
			if (key == '\u0001') {
				hasInput = false;
				SoundPlayer.getInstance().stopAll();
				AppMain.soundOn = false;
				mode = 19;
				GameCanvas.screenState = 105;
			} else if (key == '\0') {
				hasInput = false;
				SoundPlayer.getInstance().play(AppMain.menuMusicId, false);
				AppMain.soundOn = true;
				mode = 19;
				GameCanvas.screenState = 105;
			}
		}

		if (GameCanvas.screenState != 62 && GameCanvas.screenState != 56 && GameCanvas.screenState != 76) {
			if (GameCanvas.screenState == 12 || GameCanvas.screenState == 29) {
				busy = false;
			}
			switch (screenState) {
				case 0: {
					if (Hud.screen == 25) {
						AppMain.charMap.setTextEntryMode(false);
						mode = 0;
						Hud.screen = 7;
						screenState = 0;
						inMainMenu = false;
						return;
					}
					if (!GameCanvas.showSelection && !GameCanvas.coinDown && !GameCanvas.coinBig) {
						switch (key) {
							case '\0':
								if (GameCanvas.screenState == 12) {
									GameCanvas.cursorOwnership = cellGrid[(cursorPos[1] / 25 * 25 + cursorPos[0] / 25) * 6 + 4] & 3;
									handleSelect(GameCanvas.cursorOwnership);
								} else if (GameCanvas.screenState != 103) {
									handleAction();
								}
								break;
							case '\u0001':
								if (GameCanvas.screenState == 29) {
									if (phase == 0) {
										GameCanvas.screenState = 15;
										screenState = 0;
										busy = false;
										onWorldMap = true;
										cursorPos[0] = homePos[0];
										cursorPos[1] = homePos[1];
										scrollPos[0] = startPos[0];
										scrollPos[1] = startPos[1];
										lastPos[0] = defaultPos[0];
										lastPos[1] = defaultPos[1];
									}
								} else {
									Hud.openScreen(-41, 5);
									screenState = 1;
									queueState(23, 1);
								}
								break;
							case '\u0002':
							case '5':
								if (GameCanvas.screenState == 29) {
									handleAction();
								} else if (GameCanvas.screenState != 103) {
									GameCanvas.cursorOwnership = cellGrid[(cursorPos[1] / 25 * 25 + cursorPos[0] / 25) * 6 + 4] & 3;
									handleSelect(GameCanvas.cursorOwnership);
								}
								break;
							case '\u0003':
							case '4':
								moveCursor(0, -1);
								break;
							case '\u0004':
							case '6':
								moveCursor(0, 1);
								break;
							case '\u0005':
							case '2':
								moveCursor(1, -1);
								break;
							case '\u0006':
							case '8':
								moveCursor(1, 1);
								break;
							case '1':
								break;
							case '3':
								if (GameCanvas.panelState == 1) {
									GameCanvas.panelState = 3;
									GameCanvas.panelHeight = 83;
									GameCanvas.scrollTime = nowMillis;
									GameCanvas.introState = 2;
								} else if (GameCanvas.panelState == 0) {
									GameCanvas.panelState = 2;
									GameCanvas.panelHeight = 22;
									GameCanvas.scrollTime = nowMillis;
									GameCanvas.introState = 3;
								}
								break;
							case '9':
								if (GameCanvas.screenState == 29) {
									GameCanvas.screen.openScreen(6, 0, 0, 0, 0, 0, 0, 0, 0, 340, 31, false);
								} else if (GameCanvas.screenState == 12) {
									GameCanvas.screen.openScreen(6, 0, 0, 0, 0, 0, 0, 0, 0, 339, 31, false);
								} else {
									break;
								}
								queueState(74, 1);
								screenState = 1;
								break;
							default:
								break;
						}
						return;
					}

					switch (key) {
						case '\0':
						case '\u0002':
						case '5':
							if (GameCanvas.coinBig && GameCanvas.cursorOwnership == 3) {
								AppMain.charMap.setTextEntryMode(true);
								screenState = 1;
								Hud.openScreen(41, 0);
								busy = true;
								queueState(90, 1);
								GameCanvas.coinBig = false;
								return;
							}
							if (GameCanvas.coinDown && GameCanvas.cursorOwnership == 3 && phase != 1) {
								eventQueue.addElement(new CipherConfig(null, null, null, 18));
								GameCanvas.coinDown = false;
								eventRunning = false;
								return;
							}
							if (GameCanvas.highlightRed && GameCanvas.cursorOwnership != 2) {
								int cellX = cursorPos[0] / 25;
								int cellY = cursorPos[1] / 25;
								int cellIndex = cellY * 25 + cellX;

								int terrain = cellGrid[cellIndex * 6 + 5] & 0x0F;
								int marked = (cellGrid[cellIndex * 6 + 5] >> 4) & 3;

								if (terrain == 0) {
									GameCanvas.screen.openScreen(36, 0, 0, 0, 0, 0, 0, 0, 0, 312, 253, false);
									screenState = 1;
									queueState(74, 1);
									return;
								}

								if (marked != 0) {
									GameCanvas.screen.openScreen(36, 0, 0, 0, 0, 0, 0, 0, 0, 320, 253, false);
									screenState = 1;
									queueState(74, 1);
									return;
								}
								GameCanvas.screen.prepareMove();
							} else if (!GameCanvas.highlightRed && !GameCanvas.coinBig && !GameCanvas.coinDown
									&& GameCanvas.cursorOwnership == 2) {
								GameCanvas.screen.prepareMove();
							}
							break;
						case '\u0001':
							if (GameCanvas.coinDown) {
								spyCount++;
								AppMain.langStrings[36][5] = (char) (spyCount + 48);
							}
							eventRunning = false;
							GameCanvas.coinDown = false;
							redraw = false;
							GameCanvas.showSelection = false;
							GameCanvas.coinBig = false;
							redraw = false;
							return;
						case '\u0003':
						case '4':
							moveCursor(0, -1);
							return;
						case '\u0004':
						case '6':
							moveCursor(0, 1);
							return;
						case '\u0005':
						case '2':
							moveCursor(1, -1);
							return;
						case '\u0006':
						case '8':
							moveCursor(1, 1);
							return;
						default:
							break;
					}
					return;
				}
				case 1:
				case 2:
					GameCanvas.screen.handleKey(key);
					break;

				case 3:
					switch (key) {
						case '\0':
							pressedFlags[leftSoftIndex] = true;
							break;
						case '\u0001':
							pressedFlags[rightSoftIndex] = true;
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
			return;
		}
		if (Hud.screen == 21 && key == '\u0001') {
			GameCanvas.screen.openScreen(59, 0, 0, 0, 0, 0, 0, 0, 0, 331, 253, false);
			screenState = 1;
			enterState(74, 1);
		}
	}

	private void processInput() {
		if (!running)
			return;

		char key = keyReader.readChar();

		switch (keyReader.pressMode) {
			case 0:
				if (key != '\b')
					hasInput = true;
				applyKey(true, key);
				handleKey(key);
				keyReader.pressMode = -100;
				keyHeld = true;
				return;

			case 1:
				applyKey(false, key);
				keyReader.pressMode = -100;
				zoomLevel = 1;
				keyHeld = false;
				return;

			default:
				return;
		}
	}

	public static int randomUpTo(int max) {
		int r = shuffler.nextInt();
		if (r < 0)
			r *= -1;
		return r % (max + 1);
	}

	public static void applyTiles() {
		if (tileImages[0] == null)
			return;

		for (int y = 0; y < 2; y++) {
			for (int x = 0; x < 2; x++) {
				byte tile = cellGrid[GameCanvas.boardOffset + x * 2 + y];
				for (int py = 0; py < 3; py++) {
					for (int px = 0; px < 2; px++) {
						int palIndex = ((tileImages[tile][px * 3 + py] >> 8) & 0xFF) - 1;
						if (palIndex == -1) {
							palIndex = 31;
						}
						GameCanvas.cellTypes[(x * 2 + y) * 6 + (px * 3 + py)] = (byte) (GameCanvas.cellTypes[(x * 2 + y) * 6 + (px * 3 + py)]
								& 0xE0 | palIndex & 0x1F);
					}
				}
			}
		}
		int cellX = (GameCanvas.boardOffset / 6) % 25;
		int cellY = (GameCanvas.boardOffset / 6) / 25;

		int call = 1;
		for (int i = 0; i < 30; i++) {
			call = 0;
			byte tileX = buildings[i * 11 + 2];
			byte tileY = buildings[i * 11 + 3];

			int cardX = tileX / 3;
			int cardY = tileY / 2;

			int tilePosX = tileX % 3;
			int tilePosY = tileY % 2;

			if (buildings[i * 11 + 0] == cellX && buildings[i * 11 + 1] == cellY) {
				int buildingType = buildings[i * 11 + 8];

				int ageStage = buildings[i * 11 + 10] / 34;
				ageStage = ageStage > 3 ? 2 : ageStage;

				GameCanvas.cellTypes[(cardY * 2 + cardX) * 6 + (tilePosY * 3 + tilePosX)] = (byte) (GameCanvas.cellTypes[(cardY * 2
						+ cardX) * 6 + (tilePosY * 3 + tilePosX)] & 0xE0 | buildingType & 0x1F);
				GameCanvas.cellTypes[(cardY * 2 + cardX) * 6 + (tilePosY * 3 + tilePosX)] = (byte) (GameCanvas.cellTypes[(cardY
						* 2 + cardX) * 6 + (tilePosY * 3 + tilePosX)] & 0x1F | (ageStage << 5));
			}
		}

		if (call != 0) return;
	}

	public static int countOwned() {
		int n = 0;

		for (int i = 0; i < 10; i++) {
			if (ownedCities[i * 10 + 0] != -1) {
				n++;
			}
		}

		return n;
	}

	public static int findFreeSlot() {
		int cx = homePos[0] / 25;
		int cy = homePos[1] / 25;

		int ownedIndex = findOwnedIndex(cx, cy);
		if (ownedIndex == -1)
			return -1;

		for (int i = 0; i < 10; i++) {
			if (-1 == buildings[i * 3 * 11 + 0] && -1 == buildings[i * 3 * 11 + 1]) {
				return i * 3 * 11;
			}
			if (cx == buildings[i * 3 * 11 + 0] && cy == buildings[i * 3 * 11 + 1]) {
				for (int j = 0; j < 3; j++) {
					if (-1 == buildings[i * 3 * 11 + j * 11 + 0]
							&& -1 == buildings[i * 3 * 11 + j * 11 + 1]) {
						return i * 3 * 11 + j * 11;
					}
				}
			}
		}

		return -1;
	}

	private static int findBuildingIndex() {
		int tileX = cursorPos[0] / 77;
		int tileY = cursorPos[1] / 97;

		int cellX = homePos[0] / 25;
		int cellY = homePos[1] / 25;

		int ownedIndex = findOwnedIndex(cellX, cellY);
		if (ownedIndex == -1)
			return -1;

		for (int i = 0; i < 30; i++) {
			if (tileX == buildings[i * 11 + 2] && tileY == buildings[i * 11 + 3]
					&& cellX == buildings[i * 11 + 0] && cellY == buildings[i * 11 + 1]) {
				return 11 * i;
			}
		}

		return -1;
	}

	public static int findCellIndex() {
		int cellX = cursorPos[0] / 25;
		int cellY = cursorPos[1] / 25;

		for (int i = 0; i < 10; i++) {
			if (cellX == ownedCities[i * 10 + 0] && cellY == ownedCities[i * 10 + 1]) {
				return i;
			}
		}

		return -1;
	}

	private static int findTargetIndex() {
		int cellX = homePos[0] / 25;
		int cellY = homePos[1] / 25;

		for (int i = 0; i < 10; i++) {
			if (cellX == ownedCities[i * 10 + 0] && cellY == ownedCities[i * 10 + 1]) {
				return i;
			}
		}

		return -1;
	}

	public static int cellIndexOf(int cell) {
		return findOwnedIndex(cell % 25, cell / 25);
	}

	public static int findOrAddSlot(int x, int y) {
		for (int i = 0; i < 10; i++) {
			if (x == cityStatus[i * 6 + 0] && y == cityStatus[i * 6 + 1])
				return i;
		}

		for (int i = 0; i < 10; i++) {
			if (0 == cityStatus[i * 6 + 0] && 0 == cityStatus[i * 6 + 1]) {
				cityStatus[i * 6 + 0] = (byte) x;
				cityStatus[i * 6 + 1] = (byte) y;
				return i;
			}
		}

		for (int i = 0; i < 10; i++) {
			if (findOwnedIndex(cityStatus[i * 6 + 0], cityStatus[i * 6 + 1]) == -1) {
				cityStatus[i * 6 + 0] = (byte) x;
				cityStatus[i * 6 + 1] = (byte) y;
				return i;
			}
		}

		return -1;
	}

	public static int findOwnedIndex(int x, int y) {
		for (int k = 0; k < 10; k++) {
			if (x == ownedCities[k * 10 + 0] && y == ownedCities[k * 10 + 1]) {
				return k;
			}
		}
		return -1;
	}

	public static void setClock(long now) {
		prevTime = nowMillis;
		nowMillis = now - timeStamp;
	}

	public final void tickGame() {
		if (nowMillis > nextSaveTime) {
			if (autoSave) {
				GameCanvas.popupOffset = 0;
				collectRent();
				GameCanvas.markerBlinkTime = nowMillis;
				GameCanvas.messageTime = nowMillis;
			}
			nextSaveTime = nowMillis + 60000L;
			byte[] colorRecord = new byte[1];
			colorRecord[0] = (byte) AppMain.colorScheme;
			applyTiles();
			AppMain.saveRecord("money", intToBytes(money), 0);
		}
	}

	public static void addCityValue(int amount, int ownedIndex) {
		if (ownedIndex != -1) {
			byte[] valueBytes = new byte[4];
			valueBytes[0] = ownedCities[ownedIndex * 10 + 3];
			valueBytes[1] = ownedCities[ownedIndex * 10 + 4];
			valueBytes[2] = ownedCities[ownedIndex * 10 + 5];
			valueBytes[3] = ownedCities[ownedIndex * 10 + 6];
			byte[] newValueBytes = intToBytes(amount + readIntAt(valueBytes));
			ownedCities[ownedIndex * 10 + 3] = newValueBytes[0];
			ownedCities[ownedIndex * 10 + 4] = newValueBytes[1];
			ownedCities[ownedIndex * 10 + 5] = newValueBytes[2];
			ownedCities[ownedIndex * 10 + 6] = newValueBytes[3];
		}
	}

	private static void updateBuilding(int i) {
		byte tileX = buildings[i * 11 + 2];
		byte tileY = buildings[i * 11 + 3];

		int cardX = tileX / 3;
		int cardY = tileY / 2;

		int tilePosX = tileX % 3;
		int tilePosY = tileY % 2;

		int ageStage = buildings[i * 11 + 10] / 34;
		ageStage = ageStage > 3 ? 2 : ageStage;

		GameCanvas.cellTypes[(cardY * 2 + cardX) * 6 + (tilePosY * 3 + tilePosX)] = (byte) (GameCanvas.cellTypes[(cardY * 2
				+ cardX) * 6 + (tilePosY * 3 + tilePosX)] & 0x1F | (ageStage << 5));
	}

	private void collectRent() {
		int bonus, cellBase, income;
		for (int i = 0; i < 30; i++) {
			cellBase = (buildings[i * 11 + 1] * 25 + buildings[i * 11 + 0]) * 6;

			if (cellBase > -1) {
				bonus = (cellGrid[cellBase + 5] & 0x0F) == 1 ? 50 : 0;
			} else {
				bonus = 0;
			}

			int buildingType = buildings[i * 11 + 8];
			if (buildingType != 0) {
				buildingType--;
				income = AppMain.buildingTable[buildingType * 18 + buildings[i * 11 + 7] * 6 + 3] * buildings[i * 11 + 10]
						- AppMain.buildingTable[buildingType * 18 + buildings[i * 11 + 6] * 6 + 2] * 10;
				if (income > 0) {
					money += income + income * bonus / 100;
				}
				updateBuilding(i);
			}

			if (money > 99999) {
				money = 99999;
			}
		}
	}

	private void catchUp(int cc, long start, long stop) {
		for (int i = 0; i < 10; i++) {
			if (raidMarks[i] == cc + 1) {
				return;
			}
			if (raidMarks[i] == 0) {
				raidMarks[i] = cc + 1;
				break;
			}
		}

		int buildingType;
		int income;
		int diffMinutes = (int) ((stop - start) / 60000L);

		for (int minute = 0; minute < diffMinutes; minute++) {
			for (int index = 0; index < 30; index++) {
				if (buildings[index * 11 + 0] != cc % 25 || buildings[index * 11 + 1] != cc / 25)
					continue;

				buildingType = buildings[index * 11 + 8];
				if (buildingType != 0) {
					buildingType--;

					int age = buildings[index * 11 + 10]
							+ AppMain.buildingTable[buildingType * 18 + buildings[index * 11 + 6] * 6 + 1]
							+ AppMain.buildingTable[buildingType * 18 + buildings[index * 11 + 7] * 6 + 5];
					if (age < 0) {
						age = 0;
					}
					if (age > 100) {
						age = 100;
					}
					buildings[index * 11 + 10] = (byte) age;

					income = AppMain.buildingTable[buildingType * 18 + buildings[index * 11 + 7] * 6 + 3] * buildings[index * 11 + 10]
							- AppMain.buildingTable[buildingType * 18 + buildings[index * 11 + 6] * 6 + 2] * 10;

					if (income > 0) {
						money += income;
					}

					updateBuilding(index);
				}
			}

			if (money > 99999) {
				money = 99999;
			}
		}
	}

	private void moveWanderer() {
		if (nowMillis - lastMoveTime > 50L) {
			lastMoveTime = nowMillis;
			int x = GameCanvas.cursorOffset[0] + dirOffsets[dirIndex << 2];
			int y = GameCanvas.cursorOffset[1] + dirOffsets[(dirIndex << 2) + 1];
			if (x == dirOffsets[(dirIndex << 2) + 2] || y == dirOffsets[(dirIndex << 2) + 3])
				dirIndex = (dirIndex + 1) % 4;

			GameCanvas.cursorOffset[0] = (byte) x;
			GameCanvas.cursorOffset[1] = (byte) y;
		}
	}

	private static String cellName(int cc) {
		return new StringBuffer().append(String.valueOf((char) (cc % 25 + 65))).append(",").append(String.valueOf(
				(char) ((cc / 25 + 1) / 10 + 48))).append(String.valueOf((char) ((cc / 25 + 1) % 10 + 48))).toString();
	}

	private static char cellChar(int cc, int part) {
		switch (part) {
			case 0:
				return (char) (cc % 25 + 65);
			case 1:
				return (char) ((cc / 25 + 1) / 10 + 48);
			default:
				return (char) ((cc / 25 + 1) % 10 + 48);
		}
	}

	private static void removeLedgerEntry(int baseCell, int areaCell) {
		int areaCol = areaCell % 25;
		int areaRow = areaCell / 25;

		int baseCol = baseCell % 25;
		int baseRow = baseCell / 25;

		int size = GameCanvas.messages.size();

		for (int i = 0; i < size; ++i) {
			byte[] entry = (byte[]) GameCanvas.messages.elementAt(i);

			if (entry[0] == baseCol && entry[1] == baseRow && entry[2] == areaCol && entry[3] == areaRow) {
				GameCanvas.messages.removeElementAt(i);
				AppMain.saveTravels();
				return;
			}
		}
	}

	private void processMessages() {
		boolean ownershipCleared = false;
		byte[] args = null;
		int sz = DataSync.logQueue.size();

		if (sz == 0) {
			return;
		}
		if (netBusy) {
			return;
		}

		try {
			for (int i = 0; i < sz; i++) {
				args = (byte[]) DataSync.logQueue.firstElement();
				byte[] body = new byte[args.length - 1];
				System.arraycopy(args, 1, body, 0, args.length - 1);
				// Los mensajes 44 se retiran de la cola al final de su propio caso
				if (args[0] != 44) {
					DataSync.logQueue.removeElementAt(0);
				}

				switch (args[0]) {
					case 22:
						errorStep = 6;
						AppMain.saveRecord("c", args, 1);
						AppMain.loadCityData();
						break;
					case 23:
						errorStep = 7;
						AppMain.saveRecord("q", args, 1);
						AppMain.loadQuestData();
						break;
					case 24:
						errorStep = 8;
						AppMain.saveRecord("pp", args, 1);
						AppMain.loadPartyData();
						break;
					case 25:
						errorStep = 9;
						AppMain.saveRecord("pl", args, 1);
						AppMain.loadPlaceData();
						break;
					case 26:
						AppMain.saveRecord("p", args, 1);
						AppMain.loadPlayerData();
						break;
					case 27: {
						int n = 0;
						byte nameId = body[0];
						for (int d = 0; d < body.length; d++) {
							if (body[d] == '|') {
								playerNames[nameId] = new String(body, n + 1, d - 2 - n + 1 - 2);
								if (d + 1 < body.length) {
									n = d + 1;
									nameId = body[n];
								}
							}
						}

						int pair = 0;
						for (int d = 2; d < args.length; d++) {
							if (args[d] == '|') {
								playerProfiles[pair << 1] = args[d - 2];
								playerProfiles[(pair << 1) + 1] = args[d - 1];
								pair++;
							}
						}
						break;
					}
					case 28: {
						for (int k = 1; k < args.length; k++) {
							cellOwners[k - 1] = args[k];
							cellGrid[(k - 1) * 6 + 5] = (byte) ((cellGrid[(k - 1) * 6 + 5] & 0x7F) | ((args[k] << 1) & 0x80));
							cellGrid[(k - 1) * 6 + 4] = (byte) ((cellGrid[(k - 1) * 6 + 4] & 0x03) | ((args[k] & 0x3F) << 2));
						}

						Loader.ownPlayerId = cellOwners[currentCell];

						for (int k = 0; k < cellOwners.length - 2; k++) {
							if (cellOwners[k] != 0 && cellOwners[k] != Loader.ownPlayerId) {
								cellGrid[k * 6 + 4] = (byte) ((cellGrid[k * 6 + 4] & 0xFC) | 0x03);
							} else if (cellOwners[k] == Loader.ownPlayerId) {
								totalMarked++;
							} else if (cellOwners[k] == 0 && k < 499) {
								cellGrid[k * 6 + 4] = (byte) ((cellGrid[k * 6 + 4] & 0xFC) | 0x00);
							}
						}

						AppMain.drawMinimap();
						markHomeCell();
						break;
					}
					case 29:
						clearNames = true;
						applyInfo(args);
						break;
					case 30: {
						int offset = 0;
						for (int j = 0; j < 5; j++) {
							statTable[j] = (args[1 + offset + 3] & 0xFF) | ((args[1 + offset + 2] & 0xFF) << 8)
									| ((args[1 + offset + 1] & 0xFF) << 16) | ((args[1 + offset] & 0xFF) << 24);
							offset += 4;
						}
						break;
					}
					case 31: {
						for (int c = 0; c < 500; c++) {
							cellGrid[c * 6 + 5] = (byte) (cellGrid[c * 6 + 5] & 0xCF);
							ownershipCleared = true;
						}
						for (int k = 1; k < args.length; k++) {
							byte bits = args[k];
							if (bits != 0) {
								for (int b = 0; b < 8; b++) {
									if (((bits >> b) & 1) == 1) {
										int cell = (k - 1) * 8 + b;
										cellGrid[cell * 6 + 5] = (byte) ((cellGrid[cell * 6 + 5] & 0xCF) | 0x10);
									}
								}
							}
						}
						break;
					}
					case 32:
						new String(args);
						Hud.openScreen(9, 0);
						break;
					case 33: {
						Hud.openScreen(44, 0);
						Hud.setButtonPositions(4, 180, -1, -1, 4, 210, -1, -1);
						screenState = 1;

						int cc = (args[3] & 0xFF) | (args[2] << 8);
						String cellLabel = cellName(cc);

						char[] messageText = new char[args.length - 6 - args[1]];
						char[] senderName = new char[args[1]];

						GameCanvas.screen.cityX = args[5];
						GameCanvas.screen.cityY = args[4];

						for (int k = 0; k < args.length - 6 - args[1]; k++) {
							messageText[k] = (char) args[6 + args[1] + k];
						}

						for (int k = 0; k < args[1]; k++) {
							senderName[k] = (char) args[6 + k];
						}

						GameCanvas.screen.lastSenderName = senderName;

						char[] text = new StringBuffer().append(String.valueOf(GameCanvas.screen.lastSenderName)).append(" (").append(String.valueOf(
								AppMain.langStrings[276])).append(" ").append(cellLabel).append("):\n").append(
								String.valueOf(messageText)).toString().toCharArray();

						eventQueue.addElement(new CipherConfig(text, null, null, 21, 0,
								GameCanvas.screen.cityX * 2 + (GameCanvas.screen.cityY - 1)));
						break;
					}
					case 38:
						if (pendingMove) {
							int fromRow, fromCol, toRow, toCol;
							byte[] entry = new byte[7];
							fromCol = startCell % 25;
							fromRow = startCell / 25;
							toCol = endCell % 25;
							toRow = endCell / 25;
							entry[0] = (byte) fromCol;
							entry[1] = (byte) fromRow;
							entry[2] = (byte) toCol;
							entry[3] = (byte) toRow;
							entry[4] = (byte) 0;
							entry[5] = (byte) (Math.abs(fromCol - toCol) + Math.abs(fromRow - toRow) + 2);
							entry[6] = (byte) 0;
							GameCanvas.messages.addElement(entry);

							AppMain.saveTravels();
							pendingMove = false;
						}
						applyInfo(args);
						break;
					case 39:
						if (pendingConquest) {
							pendingConquest = false;

							byte[] entry = new byte[7];
							int fromRow, fromCol, toRow, toCol;
							fromCol = originCell % 25;
							fromRow = originCell / 25;
							toCol = targetCell % 25;
							toRow = targetCell / 25;
							entry[0] = (byte) fromCol;
							entry[1] = (byte) fromRow;
							entry[2] = (byte) toCol;
							entry[3] = (byte) toRow;
							entry[4] = (byte) 1;
							entry[5] = (byte) (Math.abs(fromCol - toCol) + Math.abs(fromRow - toRow) + 2);
							entry[6] = (byte) 0;
							GameCanvas.messages.addElement(entry);

							AppMain.saveTravels();
							cellGrid[targetCell * 6 + 5] = (byte) ((cellGrid[targetCell * 6 + 5] & 0xCF) | 0x10);
						}
						applyInfo(args);
						break;
					case 40:
						currentCell = ByteReader.readShort(args, 1);
						screenState = 1;
						selectedOwner = getCellOwner(currentCell);
						Hud.openScreen(29, 0);
						hudVisible = false;
						queueState(81, 1);
						Hud.showMarkers = true;

						for (int j = 0; j < 4; j++) {
							Hud.troopCounts[j] = args[3 + j];
						}
						break;
					case 41: {
						int offset = 0;
						for (int j = 0; j < 5; j++) {
							statTable[j] = (args[4 + offset + 3] & 0xFF) | ((args[4 + offset + 2] & 0xFF) << 8)
									| ((args[4 + offset + 1] & 0xFF) << 16) | ((args[4 + offset] & 0xFF) << 24);
							offset += 4;
						}
						money -= Hud.investAmount;
						AppMain.saveRecord("money", intToBytes(money), 0);
						break;
					}
					case 44: {
						int eventType = 8;
						char[] m = null;
						boolean withTime = false;
						boolean spyReturned = false;
						boolean decorate = true;
						byte subtype = args[1];
						short baseCell = ByteReader.readShort(args, 2);
						short areaCell = ByteReader.readShort(args, 4);
						long duration = Loader.readLong(args, 6);

						switch (subtype) {
							case 31:
								splitFields(args, 14, 6);
								m = buildMessage(233, cellName(areaCell)).toCharArray();
								removeLedgerEntry(baseCell, areaCell);
								break;
							case 32:
								splitFields(args, 14, 6);
								m = buildMessage(187, cellName(areaCell)).toCharArray();
								removeLedgerEntry(baseCell, areaCell);
								clearBuilding(areaCell);
								clearCity(areaCell);
								if (phase == 0) {
									GameCanvas.screenState = 15;
									screenState = 0;
									busy = false;
									onWorldMap = true;
									cursorPos[0] = homePos[0];
									cursorPos[1] = homePos[1];
									scrollPos[0] = startPos[0];
									scrollPos[1] = startPos[1];
									lastPos[0] = defaultPos[0];
									lastPos[1] = defaultPos[1];
									break;
								}
								return;
							case 33: {
								splitFields(args, 14, 6);
								boolean official = true;
								for (int k = 0; k < copyrightPrefix.length; k++) {
									if (k >= Hud.lines[0].length || Hud.lines[0][k] != copyrightPrefix[k]) {
										official = false;
										break;
									}
								}
								if (official) {
									m = buildMessage(370, cellName(areaCell)).toCharArray();
								} else {
									m = buildMessage(165, cellName(areaCell)).toCharArray();
									if (randomUpTo(100) > 50) {
										spyCount++;
										AppMain.langStrings[36][5] = (char) (spyCount + 48);
										spyReturned = true;
									}
								}
								removeLedgerEntry(baseCell, areaCell);
								break;
							}
							case 34: {
								splitFields(args, 14, 6);
								boolean official = true;
								for (int k = 0; k < copyrightPrefix.length; k++) {
									if (k >= Hud.lines[0].length || Hud.lines[0][k] != copyrightPrefix[k]) {
										official = false;
										break;
									}
								}
								if (official) {
									m = buildMessage(374, cellName(areaCell)).toCharArray();
									break;
								}
								m = buildMessage(210, cellName(areaCell)).toCharArray();
								removeLedgerEntry(baseCell, areaCell);
								decorate = false;
								break;
							}
							case 35:
								removeLedgerEntry(baseCell, areaCell);
								AppMain.langStrings[186][AppMain.langStrings[186].length - 4] = cellChar(areaCell, 0);
								AppMain.langStrings[186][AppMain.langStrings[186].length - 2] = cellChar(areaCell, 1);
								AppMain.langStrings[186][AppMain.langStrings[186].length - 1] = cellChar(areaCell, 2);
								m = AppMain.langStrings[186];
								break;
							case 36: {
								m = new char[AppMain.langStrings[161].length];
								System.arraycopy(AppMain.langStrings[161], 0, m, 0, m.length);
								m[m.length - 1] = ' ';
								m[m.length - 2] = ' ';

								m[m.length - 1] = cellChar(areaCell, 2);
								char c = cellChar(areaCell, 1);
								m[m.length - 2] = (c == '0' ? ' ' : c);
								m[m.length - 3] = ',';
								m[m.length - 4] = cellChar(areaCell, 0);
								m[m.length - 5] = ' ';

								withTime = true;
								GameCanvas.textLines = null;
								eventType = 16;
								break;
							}
							case 38: {
								System.out.println("pu");
								netBusy = true;
								byte[] data = new byte[1];
								dashState = -1;
								GameCanvas.screen.openScreen(60, 0, 0, 0, 0, 0, 0, 0, 0, 332, 253, false);
								useAnim = true;
								GameCanvas.screenState = 101;
								mode = 1000;
								screenState = 1;
								DataSync.logQueue.removeElementAt(0);
								pendingPurchase = true;
								transactionRequested = true;
								AppMain.resetProgress();
								inMainMenu = true;
								data[0] = (byte) 1;
								AppMain.saveRecord("pr", data, 0);
								GameCanvas.messages.removeAllElements();
								busy = true;
								return;
							}
							case 39: {
								System.out.println("pd");
								netBusy = true;
								byte[] data = new byte[1];
								dashState = -1;
								GameCanvas.screen.openScreen(60, 0, 0, 0, 0, 0, 0, 0, 0, 334, 253, false);
								useAnim = true;
								GameCanvas.screenState = 101;
								mode = 1000;
								screenState = 1;
								DataSync.logQueue.removeElementAt(0);
								pendingPurchase = true;
								transactionRequested = true;
								AppMain.resetProgress();
								data[0] = (byte) 1;
								AppMain.saveRecord("pr", data, 0);
								pendingPurchase = true;
								busy = true;
								inMainMenu = true;
								GameCanvas.messages.removeAllElements();
								return;
							}
							case 43: {
								System.out.println("np");
								netBusy = true;
								byte[] data = new byte[1];
								dashState = -1;
								GameCanvas.screen.openScreen(60, 0, 0, 0, 0, 0, 0, 0, 0, 336, 253, false);
								useAnim = true;
								GameCanvas.screenState = 101;
								mode = 1000;
								screenState = 1;
								DataSync.logQueue.removeElementAt(0);
								pendingPurchase = false;
								noPendingPurchase = true;
								transactionRequested = true;
								data[0] = (byte) 0;
								AppMain.saveRecord("pr", data, 0);
								busy = true;
								inMainMenu = true;
								return;
							}
							case 45:
								m = AppMain.langStrings[379];
								removeLedgerEntry(baseCell, areaCell);
								decorate = false;
								eventType = 16;
								break;
							case 46:
								m = AppMain.langStrings[252];
								removeLedgerEntry(baseCell, areaCell);
								decorate = false;
								eventType = 16;
								break;
							default:
								break;
						}

						if (DataSync.logQueue.size() > 0)
							DataSync.logQueue.removeElementAt(0);

						if (decorate) {
							m = decorateText(m, areaCell, duration, withTime, spyReturned);
						}
						eventQueue.addElement(new CipherConfig(m, null, null, eventType));
						return;
					}
					case 45: {
						int slot = 0;
						for (int k = 1; k < args.length; k += 2) {
							costTable[slot] = ByteReader.readShort(args, k);
							slot++;
						}
						if (!ownershipCleared) {
							for (int c = 0; c < 500; c++) {
								cellGrid[c * 6 + 5] = (byte) (cellGrid[c * 6 + 5] & 0xCF);
								ownershipCleared = true;
							}
						}
						break;
					}
					case 47: {
						int pageCount = 0;
						for (int d = 1; d < args.length; d++) {
							byte wordLength = args[d];
							for (int j = 0; j < wordLength; ++j) d++;
							int textStart = d + 1;
							int scanCount = 0;
							while (((char) args[d]) != '|') {
								scanCount++;
								d++;
							}
							int textEnd = d - 1;
							Hud.pageTexts[pageCount] = new char[scanCount - 1];
							for (int k = textStart; k <= textEnd; k++) {
								Hud.pageTexts[pageCount][k - textStart] = (char) args[k];
							}

							pageCount++;
						}
						Hud.openScreen(55, pageCount);
						GameCanvas.screen.gridPageCount = pageCount;   // the pages the pager turns through
						hudVisible = false;
						queueState(98, 1);
						Hud.setButtonPositions(-1, -1, 134, 138, -1, -1, 34, 138);
						break;
					}
					case 48: {
						bankIndex = findOrAddSlot(homePos[0] / 25, homePos[1] / 25);
						byte subtype = args[1];
						short cell = ByteReader.readShort(args, 2);
						int cost;
						if (subtype == 41) {
							cityStatus[bankIndex * 6 + 3] = (byte) (Hud.bankTier + 1);
							cost = costTable[Hud.bankTier] * 100 * -1;
							cityStatus[bankIndex * 6 + 4] = (byte) (-cost & 0xFF);
							cityStatus[bankIndex * 6 + 5] = (byte) ((-cost >> 8) & 0xFF);
						} else {
							cost = costTable[Hud.bankTier] * 100 * 1;
						}

						AppMain.saveRecord("money", intToBytes(money), 0);
						AppMain.saveRecord("bm", cityStatus, 0);

						addCityValue(cost, cellIndexOf(cell));
						money += cost;
						if (money > 99999) {
							money = 99999;
						}
						AppMain.saveRecord("money", intToBytes(money), 0);
						break;
					}
					case 49:
						applyInfo(args);
						money -= Hud.pendingCost;
						Hud.pendingCost = 0;
						AppMain.saveRecord("money", intToBytes(money), 0);
						break;
					case 51:
						errorStep = 5;
						if (clearNames) {
							clearNames = false;
							for (int k = 0; k < nameTable.length; k++) {
								nameTable[k] = null;
							}
						}

						for (int k = 0; k < nameTable.length; k++) {
							if (nameTable[k] == null) {
								char[] aux = new char[args[1]];
								for (int j = 0; j < args[1]; j++) {
									aux[j] = (char) args[j + 2];
								}

								nameTable[k] = String.valueOf(aux);

								k = nameTable.length;
							}
						}
						break;
					case 52:
						errorStep = 4;
						resetGame();
						break;
					case 53:
						errorStep = 3;
						parseConfig(args, 1);
						if (onWorldMap) {
							Hud.openScreen(58, 2);
							Hud.setButtonPositions(82, 67, -1, -1, 82, 148, -1, -1);
							queueState(99, 1);
							break;
						}
						startTransition(mode, 99, 58, 2, true);
						break;
					case 54:
						errorStep = 0;
						AppMain.writeRecordRange("iDp", args, 1, 4);
						break;
					case 70:
					case 72: {
						errorStep = 2;

						int len = (args[1] & 0xFF) << 8 | (args[2] & 0xFF);

						byte a = args[3];
						byte b = args[4];

						try {
							dialogText = new String(args, 5, len, "ISO-8859-1");
							dialogText = dialogText.replace('\u00ac', '\n');
						} catch (Exception ex) {
							dialogText = new String(args, 5, len);
							dialogText = dialogText.replace('\u00ac', '\n');
						}

						screenState = 1;
						eventQueue.addElement(new CipherConfig(dialogText.toCharArray(), null, null, -1, a, b));
						break;
					}
					case 71: {
						errorStep = 1;

						int len = (args[1] & 0xFF) << 8 | (args[2] & 0xFF);
						countryName = new String(args, 3, len);

						AppMain.saveRecord("cna", countryName.getBytes(), 0);
						break;
					}
					case 111:
						handleCommand(args);
						break;
					default:
						break;
				}
			}

			if ((spriteData[0] == null || spriteImages[0] == null || mapData == null || tileImages[0] == null
					|| cellGrid == null) && args[0] != 52) {
				for (int k = 0; k < Loader.timeKey.length; k++) {
					Loader.timeKey[k] = 0;
				}

				AppMain.saveRecord("timeServer", Loader.timeKey, 0);

				GameCanvas.running = false;
				AppMain.state = 6;
			}

			if (DataSync.logQueue.isEmpty()) {
				syncPending = false;
				if (Loader.waiting) {
					Loader.waiting = false;
				}
			}
			isRecovering = false;
			updateFame();
		} catch (Exception e) {
			AppMain.errorText = new StringBuffer().append(" Mensaje ").append(String.valueOf(args[0])).append(".").append(
					String.valueOf(errorStep)).append(",").append(String.valueOf(errorX)).append(",").append(String.valueOf(errorY)).append(",").append(
					String.valueOf(errorCell)).toString();
			GameCanvas.running = false;
		}
	}

	// Separa los campos delimitados por '|' en Hud.lines
	private static void splitFields(byte[] data, int start, int count) {
		int fieldStart = start;
		int field = 0;
		Hud.lines = new char[count][];
		for (int i = start; i < data.length; i++) {
			if (data[i] == '|') {
				int end = i - 1;
				char[] value = new char[end - fieldStart + 1];
				for (int j = fieldStart; j <= end; j++) {
					value[j - fieldStart] = (char) data[j];
				}
				fieldStart = i + 1;
				Hud.lines[field] = value;
				field++;
			}
		}
	}

	private static void parseConfig(byte[] data, int start) {
		int fieldStart = start;
		boolean colsRead = false;
		boolean rowsRead = false;
		boolean indexRead = false;
		int total = 0;

		for (int i = start; i < data.length; ++i) {
			if (data[i] == '|') {
				char[] field = new char[i - 1 - fieldStart + 1];

				for (int j = fieldStart; j <= i - 1; ++j) {
					field[j - fieldStart] = (char) data[j];
				}

				fieldStart = i + 1;

				if (!colsRead) {
					Hud.gridCols = field[0] - 48;
					colsRead = true;
				} else if (!rowsRead) {
					Hud.gridRows = field[0] - 48;
					Hud.lines = new char[Hud.gridCols * Hud.gridRows][];
					rowsRead = true;
				} else if (!indexRead) {
					Hud.currentPage = Integer.valueOf(String.valueOf(field));
					indexRead = true;
				} else {
					Hud.lines[total] = field;
					total++;
				}
			}
		}
	}

	private static void handleCommand(byte[] args) {
		byte cmdId = args[1];
		char[] message = AppMain.langStrings[298];

		switch (cmdId) {
			case 2: {
				int slot = cellIndexOf(Hud.sentCell);
				for (int i = 0; i < 4; i++) {
					cityLevels[slot * 6 + 2 + i] += Hud.sentTroops[i];
				}
				GameCanvas.screen.openScreen(56, 0, 0, 0, 0, 0, 0, 0, 0, 366, 253, false);
				busy = false;
				screenState = 1;
				hudVisible = false;
				queueState(74, 1);
				return;
			}
			case 6:
				eventQueue.addElement(new CipherConfig(null, null, null, 1));
				return;
			case 7: {
				char[] text = AppMain.langStrings[367];
				busy = false;
				hudVisible = false;
				eventQueue.addElement(new CipherConfig(text, null, null, 12));
				return;
			}
			case 11:
				GameCanvas.screen.openScreen(56, 0, 0, 0, 0, 0, 0, 0, 0, 344, 253, false);
				busy = false;
				screenState = 1;
				hudVisible = false;
				queueState(74, 1);
				return;
			case 12:
				GameCanvas.screen.openScreen(56, 0, 0, 0, 0, 0, 0, 0, 0, 354, 253, false);
				busy = false;
				queueState(74, 1);
				break;
			case 13:
				GameCanvas.screen.openScreen(42, 0, 0, 0, 0, 0, 0, 0, 0, 356, 253, false);
				useAnim = false;
				hudVisible = false;
				Hud.lastTick = nowMillis;
				GameCanvas.screenState = 74;
				break;
			case 20:
				message = AppMain.langStrings[368];
				busy = false;
				hudVisible = false;
				break;
			case 52:
				message = AppMain.langStrings[354];
				busy = false;
				break;
			case 54:
				GameCanvas.screen.openScreen(56, 0, 0, 0, 0, 0, 0, 0, 0, 323, 253, false);
				busy = false;
				queueState(74, 1);
				break;
			case 55:
				GameCanvas.screen.openScreen(56, 0, 0, 0, 0, 0, 0, 0, 0, 324, 253, false);
				busy = false;
				queueState(74, 1);
				break;
			case 56:
				GameCanvas.screen.openScreen(56, 0, 0, 0, 0, 0, 0, 0, 0, 325, 253, false);
				busy = false;
				queueState(74, 1);
				break;
			case 57:
				GameCanvas.screen.openScreen(56, 0, 0, 0, 0, 0, 0, 0, 0, 326, 253, false);
				busy = false;
				queueState(74, 1);
				break;
			case 58:
				GameCanvas.screen.openScreen(56, 0, 0, 0, 0, 0, 0, 0, 0, 327, 253, false);
				busy = false;
				queueState(74, 1);
				break;
			default:
				break;
		}

		eventQueue.addElement(new CipherConfig(message, null, null, 12));
	}

	private char[] decorateText(char[] text, int cell, long timeLeft, boolean withTime, boolean spyBack) {
		if (withTime) {
			text.toString();
			int hours = (int) (timeLeft / 3600000L);
			long rest = timeLeft - hours * 3600000;
			int minutes = (int) (rest / 60000L);

			String timeText = new StringBuffer().append(hours).append(" H").append(" ").append(minutes).append(" M").toString();
			text = concat(text, concat(AppMain.langStrings[162], timeText.toCharArray()));
		}

		if (spyBack) {
			text = concat(text, AppMain.langStrings[293]);
		}
		return text;
	}

	private static char[] concat(char[] head, char[] tail) {
		char[] joined = new char[head.length + tail.length];
		System.arraycopy(head, 0, joined, 0, head.length);
		System.arraycopy(tail, 0, joined, head.length, tail.length);
		return joined;
	}

	private static void markHomeCell() {
		int length = cellGrid.length / 6;

		for (int i = 0; i < length; i++) {
			if (cellGrid[i * 6 + 5] == 5) {
				cellGrid[i * 6 + 4] = (byte) ((cellGrid[i * 6 + 4] & 0xFC) | 0x02);
				return;
			}
		}
	}

	private static int findFreeCell() {
		int length = cellGrid.length / 6;

		for (int i = 0; i < length; i++) {
			if ((cellGrid[i * 6 + 5] & 0x0F) == 0 && (cellGrid[i * 6 + 4] & 0x03) == 2) {
				return i;
			}
		}

		return -1;
	}

	private void applyInfo(byte[] args) {
		errorStep = 0;
		currentCell = ByteReader.readShort(args, 1);
		errorStep = 1;
		if (args.length > 7) {
			lastOptionIndex = args[7];
			errorStep = 2;
			if (lastOptionIndex != -1)
				errorStep = 3;
		}
		errorStep = 4;
		totalMarked = 0;
		errorStep = 5;
		cellGrid[currentCell * 6 + 4] = (byte) ((cellGrid[currentCell * 6 + 4] & 0xFC) | 0x02);
		totalMarked++;
		errorStep = 6;
		int troopSum = 0;
		errorStep = 7;
		for (int i = 0; i < 4; i++) {
			troopSum += args[3 + i];
		}
		errorStep = 8;
		errorStep = 9;
		int cellCode = cellGrid[currentCell * 6 + 5] & 0x0F;
		errorStep = 10;
		if (troopSum == 0 && cellCode != 0) {
			errorStep = 11;
			cellGrid[currentCell * 6 + 4] = (byte) (cellGrid[currentCell * 6 + 4] & 0xFC);
		}
		errorStep = 12;
		recordCity(currentCell % 25, currentCell / 25, args);

		errorStep = 52;
		if (Loader.waiting) {
			errorStep = 53;
			if (isRecovering) {
				errorStep = 54;
				catchUp(currentCell, Loader.getTimeKey(), Loader.getServerTime());
				errorStep = 55;
			}
			errorStep = 56;
			AppMain.saveTravels();
			errorStep = 57;
		}
		errorStep = 58;
		errorStep = 59;
	}

	public static void startTransition(int previous, int next, int dialog, int dialogArg, boolean wait) {
		menuWait = wait;
		menuReady = false;
		previousState = previous;
		returnState = next;
		dialogScreen = dialog;
		dialogItemCount = dialogArg;
		mode = 31;
		GameCanvas.screenState = 78;
		screenState = 1;
	}

	public static void slideBoardPanel() {
		switch (dashState) {
			case -1:
				boardX = 176;
				lastDropTime = nowMillis;
				dashState = 0;
				return;
			case 0:
				if (nowMillis - lastDropTime > 20L) {
					boardX--;
					lastDropTime = nowMillis;
					if (boardX <= 44) {
						hudVisible = true;
						useAnim = false;
						dashState = 1;
						GameCanvas.screenState = 102;
						running = true;
						return;
					}
				}
				break;
			case 2:
				if (nowMillis - lastDropTime > 20L) {
					boardX--;
					lastDropTime = nowMillis;
					if (boardX <= -88) {
						dashState = 1;
						inMainMenu = true;
						GameCanvas.screen.openScreen(61, 0, 0, 0, 0, 0, 0, 0, 0, 369, 253, false);
						queueState(74, 1);
						hudVisible = true;
						redraw = true;
					}
				}
				break;
			default:
				break;
		}
	}

	public static void swayPanel() {
		if (nowMillis - lastSwayTime > 75L) {
			panelOffX += swayDirX * 3;
			panelOffY += swayDirY * 2;
			panelSpeed += swayDirZ * 1;
			lastSwayTime = nowMillis;

			if (panelOffX > 400) {
				swayDirX = -1;
				swayDirY = -1;
				swayDirZ = -1;
			} else if (panelOffX <= 0) {
				swayDirX = 1;
				swayDirY = 1;
				swayDirZ = 1;
			}
		}
	}

	private boolean updatePanelSlide() {
		boolean done = false;
		elapsed = nowMillis - panelSlideStart;
		if (panelOffX + 176 <= panelLimit && boardX > 45) {
			panelOffX = (int) (elapsed * 50L / 1000L);
			panelOffY = (int) (elapsed * 20L / 1000L);
			panelSpeed = (int) (elapsed * 15L / 1000L);
			scrollX = (int) (scrollX - (nowMillis - prevTime) * 70L / 1000L);
			scrollY = (int) (scrollY - (nowMillis - prevTime) * 70L / 1000L);
		} else {
			sliding = true;
			if (slideStart == 0L) {
				slideStart = nowMillis;
				baseX = panelOffX;
				baseY = panelOffY;
			}
		}

		if (panelOffX + 176 >= panelLimit - screenWidth) {
			reachedEnd = true;
		}

		if (reachedEnd && boardX > 45) {
			boardX = (int) (boardX - (nowMillis - prevTime) * 150L / 1000L);
		} else if (reachedEnd && boardX <= 45 && endStart == 0L) {
			endStart = nowMillis;
		}

		if (nowMillis - endStart > 1000L && endStart != 0L) {
			endMark = true;
		}

		if (endMark && boardX > -90) {
			boardX = (int) (boardX - (nowMillis - prevTime) * 150L / 1000L);
		} else if (boardX <= -90 && phaseStart == 0L) {
			phaseDone = true;
			phaseStart = nowMillis;
		}

		if (phaseDone && nowMillis - phaseStart < 2000L) {
			offsetX = (int) ((nowMillis - phaseStart) * 50L / 2000L);
			offsetY = (int) ((nowMillis - phaseStart) * 25L / 2000L);

			showCaption(offsetX, offsetY);
		} else if (nowMillis - phaseStart > 2000L && phaseDone) {
			done = true;
		}
		if (!sliding) {
			if (scrollX < 0) {
				scrollX = scrollY + 108;
			} else if (scrollY < 0) {
				scrollY = scrollX + 108;
			}
			if (scrollX < -50) {
				scrollX = -30;
				scrollY = scrollX + 108;
			}
		}
		return done;
	}

	private static void showCaption(int ox, int oy) {
		AppMain.layoutFrames(AppMain.frameSetsA, 0, 56 + ox, 56 + ox, 80 + ox * 2, 100 + ox, false);
		AppMain.layoutFrames(AppMain.frameSetsB, 1, 43 + oy, 59 + oy, 71 + oy, 100 + oy * 2, false);

		panelOffX = baseX + (80 + ox * 9);
		panelOffY = baseY + (80 + oy * 5);

		scrollX += ox * 3;
		scrollY -= ox * 3;
	}

	private static void initTimers() {
		inMainMenu = true;
		nowMillis = prevTime = System.currentTimeMillis();
		panelLimit = 450;
		screenWidth = GameCanvas.boardImage.getWidth();
		boardX = 176;
		scrollX = 225;
		scrollY = scrollX + 108;

		sliding = false;
		reachedEnd = false;
		phaseStart = 0L;
		endStart = 0L;

		offsetX = 0;

		panelSlideStart = System.currentTimeMillis();
		phaseDone = false;
		reachedEnd = false;
		endMark = false;
	}

	public static boolean animatePanel(boolean forward, int time) {
		int sign = 1;
		int startX = 0;
		int startY = 0;
		boolean done = false;
		if (!forward) {
			sign = -1;
			startX = 49;
			startY = 24;
		}

		if (!menuReady) {
			phaseStart = nowMillis;
			menuReady = true;
			baseX = 237;
			baseY = 94;
		}
		if (menuReady && nowMillis - phaseStart < time) {
			offsetX = (int) (startX + (nowMillis - phaseStart) * 50L / time * sign);
			offsetY = (int) (startY + (nowMillis - phaseStart) * 25L / time * sign);

			showCaption(offsetX, offsetY);
		} else {
			done = true;
		}

		return done;
	}

	private void updateState() {
		int next;

		switch (mode) {
			case 15:
				GameCanvas.screenState = 58;
				next = 1000;
				break;
			case 16:
				if (hasInput && AppMain.running || transitionDone) {
					if (AppMain.running) {
						screenState = 1;
						if (!AppMain.goodExit) {
							GameCanvas.screen.openScreen(43, 0, 0, 0, 0, 0, 0, 0, 0, 300, 253, false);
							AppMain.screenBuffer.getGraphics().setColor(-16777216);
							AppMain.screenBuffer.getGraphics().fillRect(0, 0, 176, 220);
							GameCanvas.screenState = 74;
							screenState = 1;
							return;
						}

						GameCanvas.screenState = 23;
						mode = 1000;
						Hud.screen = -18;
						Hud.openScreen(-18, 8);
						Hud.setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
						startTransition(mode, 100, -18, 8, false);
						return;
					}
					screenState = 1;
					mode = 28;
					queueState(74, 1);
					GameCanvas.screen.openScreen(37, 0, 0, 0, 0, 0, 0, 0, 0, 25, 253, false);
					return;
				}

				if ((nowMillis - lastIntroTime >= 1000L || introStarted) && !introStarted) {
					introStarted = true;
					initTimers();
				}
				if (introStarted && updatePanelSlide()) {
					transitionDone = true;
				}
				return;
			case 17:
			case 20:
				animatePanel(menuWait, 300);
				return;
			case 19:
				mode = 16;
				initTimers();
				introStarted = false;
				transitionDone = false;
				return;
			case 22:
				if (Loader.lastResult != 0) {
					textIndex = Loader.lastResult;
				}
				captionChars = AppMain.langStrings[textIndex];
				if (textIndex == 17) {
					captionChars = new StringBuffer().append(String.valueOf(captionChars)).append(Loader.pendingName).toString().toCharArray();
				}
				if (consumeFlag(leftSoftIndex) && textIndex == 17) {
					GameCanvas.screenState = 58;
					next = 17;
					break;
				}
				return;
			case 28:
				animatePanel(menuWait, 300);
				return;
			case 31:
				if (animatePanel(menuWait, 300)) {
					mode = previousState;
					GameCanvas.screenState = returnState;

					if (dialogScreen != -18) {
						if (dialogScreen == 40) {
							eventRunning = false;
							if (pendingPurchase) {
								AppMain.hasCache = true;
								pendingPurchase = false;
								byte[] data = new byte[1];
								data[0] = (byte) 0;
								AppMain.saveRecord("pr", data, 0);
								eventQueue.addElement(new CipherConfig(null, null, null, 28));
							} else if (!AppMain.hasCache) {
								transactionRequested = false;
								AppMain.hasCache = true;
								eventQueue.addElement(new CipherConfig(null, null, null, 4));
							} else {
								screenState = 0;
								mode = 1;
								onWorldMap = true;
								inMainMenu = false;
							}
							noPendingPurchase = false;
							return;
						}
						Hud.openScreen(dialogScreen, dialogItemCount);
						if (dialogScreen == -34) {
							Hud.setButtonPositions(83, 87, -1, -1, 83, 139, -1, -1);
						} else if (dialogScreen == 58) {
							Hud.setButtonPositions(82, 67, -1, -1, 82, 148, -1, -1);
						}
						queueState(GameCanvas.screenState, 1);
						return;
					}
					Hud.screen = dialogScreen;
					Hud.itemCount = dialogItemCount;
				}
				return;
			default:
				return;
		}

		mode = next;
	}

	private void initPositions() {
		int freeCell = findFreeCell();

		if (freeCell != -1) {
			homePos[0] = (short) (freeCell % 25 * 25);
			homePos[1] = (short) (freeCell / 25 * 25);
		}

		cursorPos[0] = homePos[0];
		cursorPos[1] = homePos[1];

		cursorPos[0] = (short) (cursorPos[0] / 25);
		cursorPos[1] = (short) (cursorPos[1] / 25);

		cursorPos[0] = (short) (cursorPos[0] * 25);
		cursorPos[1] = (short) (cursorPos[1] * 25);

		if (cursorPos[0] - 88 <= 0) {
			scrollPos[0] = 0;
			lastPos[0] = 88;
		} else if (cursorPos[0] + 88 >= 625) {
			scrollPos[0] = 449;
			lastPos[0] = 537;
		} else {
			lastPos[0] = cursorPos[0];
			scrollPos[0] = (short) (cursorPos[0] - 88);
		}

		if (cursorPos[1] - 110 <= 0) {
			scrollPos[1] = 0;
			lastPos[1] = 110;
		} else if (cursorPos[1] + 110 >= 500) {
			scrollPos[1] = 292;
			lastPos[1] = 396;
		} else {
			lastPos[1] = cursorPos[1];
			scrollPos[1] = (short) (cursorPos[1] - 110);
		}
		defaultPos[0] = lastPos[0];
		defaultPos[1] = lastPos[1];

		startPos[0] = scrollPos[0];
		startPos[1] = scrollPos[1];
	}

	private static void dispatchEvent() {
		if (eventQueue.size() == 0) {
			return;
		}
		if (eventRunning || netBusy) {
			return;
		}

		currentEvent = (CipherConfig) eventQueue.firstElement();
		eventQueue.removeElementAt(0);
		eventRunning = true;

		switch (currentEvent.eventKind) {
			case -1:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}

				inMainMenu = false;

				switch (currentEvent.eventSubType) {
					case 1:
						GameCanvas.screen.showMessage(currentEvent.eventText, currentEvent.flags, currentEvent.eventKind);
						break;
					case 2:
						Hud.openScreen(56, 0);
						GameCanvas.screen.setText(currentEvent.eventText);
						hudVisible = false;
						redraw = false;
						Hud.titleIndex = 113;
						screenState = 1;
						queueState(104, 1);
						break;
					case 3:
						GameCanvas.screen.setText(currentEvent.eventText);
						if (onWorldMap) {
							GameCanvas.screen.openScreen(36, 0, currentEvent.param2, 0, 0, 0, 0, 0, 0, 296, 296, false);
						} else {
							GameCanvas.screen.openScreen(35, 0, currentEvent.param2, 0, 0, 0, 0, 0, 0, 296, 296, false);
						}
						screenState = 1;
						GameCanvas.screenState = 106;
						Hud.setButtonPositions(4, 180, -1, -1, 4, 210, -1, -1);
						eventRunning = true;
						break;
					default:
						return;
				}
				busy = true;
				return;
			case 0:
			case 2:
			case 7:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				GameCanvas.screen.setReturnTargets(0, 0, 7, 7, 12, 12, Hud.screen, Hud.screen, Hud.itemCount, Hud.itemCount);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				screenState = 1;
				queueState(76, 1);
				break;
			case 1: {
				// While a waiting panel is up the question waits too: its return would be that panel. It is
				// checked before the ageing below, so the buildings age once per question, not per frame.
				if (mode != 7 && mode != 3 && !Loader.cleared || transactionRequested || GameCanvas.screenState == 76) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}

				int ca;
				for (int j = 0; j < 30; j++) {
					ca = buildings[j * 11 + 8];
					if (ca != 0) {
						ca--;
						ca = buildings[j * 11 + 10] + AppMain.buildingTable[ca * 18 + buildings[j * 11 + 6] * 6 + 1]
								+ AppMain.buildingTable[ca * 18 + buildings[j * 11 + 7] * 6 + 5];
						if (ca < 0) {
							ca = 0;
						}
						if (ca > 100) {
							ca = 100;
						}
						buildings[j * 11 + 10] = (byte) ca;
					}
				}

				Loader.cleared = false;
				GameCanvas.screen.setReturnTargets(screenState, screenState, mode, mode, GameCanvas.screenState,
						GameCanvas.screenState, Hud.screen, Hud.screen, Hud.itemCount, Hud.itemCount);
				GameCanvas.screen.openScreen(20, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				eventRunning = true;
				screenState = 1;
				queueState(74, 1);
				break;
			}
			case 3:
				AppMain.charMap.setTextEntryMode(false);
				GameCanvas.screen.setReturnTargets(1, 1, 1000, mode, 72, 74, -27, 24, 8, 0);
				inMainMenu = true;
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				screenState = 1;
				queueState(76, 1);
				return;
			case 4:
			case 28:
				AppMain.charMap.setTextEntryMode(false);
				GameCanvas.screen.setReturnTargets(0, 1, 0, 1000, 1000, 23, 21, -18, 8, 8);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				Hud.setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
				screenState = 1;
				queueState(76, 1);
				resetCities();
				break;
			case 5:
				GameCanvas.screen.setReturnTargets(1, 1, 1000, 1000, 70, 74, 23, 24, 0, 0);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				AppMain.charMap.setKeys(" 0^.-\u00bf?\u00a1!\\:;/()1^ABC\u00c1\u00c42^DEF\u00c9\u00cb3^GHI\u00cd\u00cf4^JKL5^MNO\u00d1\u00d3\u00d66^PQRS7^TUV\u00da\u00dc8^WXYZ9^#^*");
				screenState = 1;
				queueState(76, 1);
				return;
			case 6:
			case 14:
			case 15:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				GameCanvas.screen.setReturnTargets(0, 0, 3, 3, 29, 29, Hud.screen, Hud.screen, Hud.itemCount, Hud.itemCount);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				redraw = true;
				screenState = 1;
				queueState(76, 1);
				break;
			case 8:
			case 9:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				GameCanvas.screen.showMessage(currentEvent.eventText, currentEvent.flags, currentEvent.eventKind);
				break;
			case 10:
				GameCanvas.screen.openScreen(22, 0, 0, 0, 0, 0, 0, 0, 0, 154, 153, false);
				queueState(74, 1);
				return;
			case 11:
				screenState = 1;
				GameCanvas.screen.openScreen(26, 0, 0, 0, 0, 0, 0, 0, 0, textIndex, 153, false);
				enterState(74, -1);
				return;
			case 12:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				GameCanvas.screen.showMessage(currentEvent.eventText, currentEvent.flags, currentEvent.eventKind);
				return;
			case 16:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				busy = true;
				AppMain.langStrings[296] = currentEvent.eventText;
				if (onWorldMap) {
					GameCanvas.screen.openScreen(36, 0, 9, 0, 0, 0, 0, 0, 0, 296, 296, false);
				} else {
					GameCanvas.screen.openScreen(35, 0, 9, 0, 0, 0, 0, 0, 0, 296, 296, false);
				}
				screenState = 1;
				GameCanvas.screenState = 88;
				Hud.setButtonPositions(4, 180, -1, -1, 4, 210, -1, -1);
				eventRunning = true;
				break;
			case 17:
				GameCanvas.screen.setReturnTargets(1, 1, 1000, 1000, 70, 74, 27, 24, 0, 0);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				AppMain.charMap.setKeys(" 0^.-\u00bf?\u00a1!\\:;/()1^ABC\u00c1\u00c42^DEF\u00c9\u00cb3^GHI\u00cd\u00cf4^JKL5^MNO\u00d1\u00d3\u00d66^PQRS7^TUV\u00da\u00dc8^WXYZ9^#^*");
				screenState = 1;
				queueState(76, 1);
				return;
			case 18:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				GameCanvas.screen.setReturnTargets(screenState, screenState, mode, mode, GameCanvas.screenState,
						GameCanvas.screenState, Hud.screen, Hud.screen, Hud.itemCount, Hud.itemCount);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				screenState = 1;
				queueState(76, 1);
				eventRunning = true;
				break;
			case 19:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				GameCanvas.screen.setReturnTargets(screenState, screenState, mode, mode, GameCanvas.screenState,
						GameCanvas.screenState, Hud.screen, Hud.screen, Hud.itemCount, Hud.itemCount);
				GameCanvas.screen.openScreen(20, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				screenState = 1;
				queueState(74, 1);
				break;
			case 20:
			case 29:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				GameCanvas.screen.setReturnTargets(screenState, screenState, mode, mode, GameCanvas.screenState,
						GameCanvas.screenState, Hud.screen, Hud.screen, Hud.itemCount, Hud.itemCount);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				screenState = 1;
				queueState(76, 1);
				break;
			case 21:
				if (screenState != 1 && (mode == 7 || mode == 3)) {
					GameCanvas.screen.setText(currentEvent.eventText);
					screenState = 1;
					Hud.screen = 44;
					Hud.setButtonPositions(4, 180, -1, -1, 4, 210, -1, -1);
					GameCanvas.screenState = 91;
					Hud.imageX = currentEvent.param2;
					eventRunning = true;
					break;
				}
				eventQueue.addElement(currentEvent);
				eventRunning = false;
				return;
			case 22:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				GameCanvas.screen.setReturnTargets(screenState, screenState, mode, mode, GameCanvas.screenState,
						GameCanvas.screenState, Hud.screen, Hud.screen, Hud.itemCount, Hud.itemCount);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				screenState = 1;
				queueState(76, 1);
				break;
			case 23:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				GameCanvas.screen.setReturnTargets(screenState, screenState, mode, mode, GameCanvas.screenState,
						GameCanvas.screenState, Hud.screen, Hud.screen, Hud.itemCount, Hud.itemCount);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				screenState = 1;
				queueState(76, 1);
				break;
			case 24:
			case 25:
				if (mode != 7 && mode != 3) {
					eventQueue.addElement(currentEvent);
					eventRunning = false;
					return;
				}
				GameCanvas.screen.setReturnTargets(screenState, screenState, mode, mode, GameCanvas.screenState,
						GameCanvas.screenState, Hud.screen, Hud.screen, Hud.itemCount, Hud.itemCount);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				screenState = 1;
				queueState(76, 1);
				break;
			case 26:
			case 27:
				GameCanvas.screen.setReturnTargets(screenState, screenState, mode, mode, GameCanvas.screenState,
						GameCanvas.screenState, Hud.screen, Hud.screen, Hud.itemCount, Hud.itemCount);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				screenState = 1;
				queueState(76, 1);
				break;
			case 30:
				AppMain.charMap.setTextEntryMode(false);
				GameCanvas.screen.setReturnTargets(screenState, screenState, mode, mode, GameCanvas.screenState,
						GameCanvas.screenState, Hud.screen, Hud.screen, 8, 8);
				GameCanvas.screen.openScreen(21, 0, 0, 0, 0, 0, 0, 0, 0, 152, 153, false);
				Hud.setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);
				screenState = 1;
				queueState(76, 1);
				resetCities();
				break;
			default:
				return;
		}

		busy = true;
	}

	private void updateScreen() {
		int next;

		switch (mode) {
			case -3:
				return;
			case -2:
				return;
			case 0:
				canMove = true;
				GameCanvas.bandHeights = new byte[17];
				for (int i = 0; i < 17; i++) {
					GameCanvas.bandHeights[i] = (byte) (12 - 1 * (i + 5));
				}
				syncEnabled = true;
				processMessages();
				if (!pendingPurchase && !noPendingPurchase) {
					markOwnedCells();
					screenState = 0;
					mode = 1;
					AppMain.charMap.setTextEntryMode(false);
					AppMain.charMap.reset();
					markHomeCell();
				}
				return;
			case 1:
				transactionRequested = false;
				initPositions();
				inMainMenu = false;
				hudVisible = true;
				useAnim = true;
				redraw = false;
				GameCanvas.screenState = 15;
				keyState = 0;
				return;
			case 2: {
				cursorPos[0] = 184;
				cursorPos[1] = 137;
				GameCanvas.anchor[0] = cursorPos[0];
				GameCanvas.anchor[1] = cursorPos[1];

				scrollPos[0] = (short) (GameCanvas.anchor[0] - 88);
				scrollPos[1] = (short) (GameCanvas.anchor[1] - 110);

				scrollCell[0] = (byte) (scrollPos[0] / 8);
				scrollCell[1] = (byte) (scrollPos[1] / 8);

				scrollPos[0] = (short) (cursorPos[0] - 88);
				scrollPos[1] = (short) (cursorPos[1] - 110);

				lastPos[0] = cursorPos[0];
				lastPos[1] = cursorPos[1];

				initSprites();

				targetPos[0] = (short) (GameCanvas.toGridUnits(0, cursorPos[0]) * 4);
				targetPos[1] = (short) (GameCanvas.toGridUnits(1, cursorPos[1]) * 4);
				int offX = targetPos[0] + 20;
				int offY = targetPos[1] + 20;
				targetPos[0] = (short) (cursorPos[0] + offX);
				targetPos[1] = (short) (cursorPos[1] + offY);

				next = 3;
				break;
			}
			case 3:
				moveSprites();
				return;
			case 4:
				next = 5;
				break;
			case 6:
				GameCanvas.cursorGridX = cursorPos[0] / 25;
				GameCanvas.cursorGridY = cursorPos[1] / 25;
				GameCanvas.cursorIndex = GameCanvas.cursorGridY * 25 + GameCanvas.cursorGridX;

				if (startPos[0] == -1) {
					scrollPos[0] = (short) (cursorPos[0] - 88);
					scrollPos[1] = (short) (cursorPos[1] - 110);
				}

				scrollCell[0] = (byte) (scrollPos[0] / 8);
				scrollCell[1] = (byte) (scrollPos[1] / 8);

				cursorPos[0] = (short) (cursorPos[0] / 25);
				cursorPos[1] = (short) (cursorPos[1] / 25);

				cursorPos[0] = (short) (cursorPos[0] * 25);
				cursorPos[1] = (short) (cursorPos[1] * 25);

				if (startPos[0] == -1) {
					lastPos[0] = cursorPos[0];
					lastPos[1] = cursorPos[1];
				}

				GameCanvas.screenState = 103;
				next = 7;
				break;
			case 8:
				if (nowMillis - nextTickTime > 50L) {
					nextTickTime = nowMillis;
					for (int i = 0; i < 17; ++i) {
						if (GameCanvas.bandHeights[i] < 12) {
							GameCanvas.bandHeights[i] = (byte) (GameCanvas.bandHeights[i] + 1);
						}
					}
					tickCounter++;
				}
				if (GameCanvas.bandHeights[GameCanvas.bandHeights.length - 1] == 12) {
					tickCounter = 0;
					mode = 9;
					GameCanvas.screenState = 17;
				}
				return;
			case 9:
				if (nowMillis - nextTickTime > 50L) {
					nextTickTime = nowMillis;
					for (int i = 0; i < 17; ++i) {
						if (GameCanvas.bandHeights[i] > 0) {
							GameCanvas.bandHeights[i] = (byte) (GameCanvas.bandHeights[i] - 1);
						}
					}
					tickCounter++;
				}
				if (GameCanvas.bandHeights[GameCanvas.bandHeights.length - 1] == 0) {
					tickCounter = 0;
					GameCanvas.introState = 0;

					cursorPos[0] = homePos[0];
					cursorPos[1] = homePos[1];
					scrollPos[0] = startPos[0];
					scrollPos[1] = startPos[1];
					lastPos[0] = defaultPos[0];
					lastPos[1] = defaultPos[1];
					running = true;

					AppMain.charMap.reset();
					mode = 6;
					GameCanvas.screenState = 103;
					lastTick = 0L;
					syncEnabled = true;
				}
				return;
			case 10:
				if (nowMillis - nextTickTime > 50L) {
					nextTickTime = nowMillis;
					for (int i = 0; i < 17; ++i) {
						int value = 9 - Math.abs(9 - (i + 1));
						if (GameCanvas.bandHeights[i] > 0) {
							GameCanvas.bandHeights[i] = (byte) (GameCanvas.bandHeights[i] - value);
						}
					}
					tickCounter++;
				}
				if (GameCanvas.bandHeights[0] == 0) {
					tickCounter = 0;
					mode = 2;

					scrollPos[0] = (short) (cursorPos[0] - 88);
					scrollPos[1] = (short) (cursorPos[1] - 110);

					scrollCell[0] = (byte) (scrollPos[0] / 8);
					scrollCell[1] = (byte) (scrollPos[1] / 8);

					AppMain.charMap.reset();
					GameCanvas.screenState = inMainMenu ? 23 : 14;
					running = true;
					GameCanvas.introState = 0;
				}
				return;
			case 11:
				for (int i = 0; i < 17; i++) {
					GameCanvas.bandHeights[i] = 12;
				}
				next = 10;
				break;
			case 12:
				GameCanvas.focusBlock = 146;
				GameCanvas.marker = 144;
				GameCanvas.screenState = 60;
				nextTickTime = nowMillis;
				next = 14;
				break;
			case 24:
				GameCanvas.focusBlock = 146;
				GameCanvas.marker = 144;
				GameCanvas.screenState = 61;
				nextTickTime = nowMillis;
				next = 14;
				break;
			case 30:
				GameCanvas.bandHeights = new byte[17];
				for (int i = 0; i < 17; ++i) {
					GameCanvas.bandHeights[i] = (byte) (12 - 1 * (i + 5));
				}

				Hud.openScreen(-18, 8);
				Hud.copyPositions();

				GameCanvas.introState = 3;
				busy = true;
				inMainMenu = true;

				Hud.setButtonPositions(-1, -1, 141, 190, -1, -1, 29, 190);

				GameCanvas.screenState = 19;
				mode = 1000;
				screenState = 1;
				return;
			default:
				return;
		}

		mode = next;
	}

	private static void stepScroll() {
		int next;
		if (scrollTarget < scrollCurrent) {
			next = scrollTarget + 1;
		} else {
			if (scrollTarget <= scrollCurrent) {
				return;
			}
			next = scrollTarget - 1;
		}
		scrollTarget = next;
	}

	private void updateScroll() {
		switch (mode) {
			case 14:
				if (nowMillis - nextTickTime > 1L) {
					GameCanvas.focusBlock -= 3;
					GameCanvas.marker -= 3;

					if (GameCanvas.focusBlock <= 0) {
						if (screenState != 1) {
							busy = false;
						}

						if (inMainMenu) {
							GameCanvas.drawMainScreen(AppMain.screenBuffer.getGraphics());
						} else if (onWorldMap) {
							AppMain.canvas.drawWorld(AppMain.screenBuffer.getGraphics());
						} else {
							AppMain.canvas.drawBoardView(AppMain.screenBuffer.getGraphics());
						}
						if (returnState == 12) {
							eventRunning = false;
						}
						GameCanvas.textLines = null;

						screenState = subState;
						GameCanvas.screenState = returnState;
						mode = previousState;

						if (returnState == 76) {
							GameCanvas.screen.handleGameEvent();
						}

						if (transitionDone) {
							menuReady = true;
							menuWait = false;
							return;
						}
						if (!introDone) {
							introDone = true;
							menuReady = false;
							menuWait = true;
							offsetX = 49;
							offsetY = 24;
							showCaption(49, 24);
							return;
						}
					}
				}
				break;
			case 25:
				if (nowMillis - nextTickTime > 1L) {
					GameCanvas.focusBlock -= 3;
					GameCanvas.marker -= 3;

					if (GameCanvas.focusBlock <= 0) {
						GameCanvas.screenState = returnState;
						mode = previousState;
					}
				}
				break;
			default:
				break;
		}
	}

	private void glideCursor() {
		switch (phase) {
			case 1:
				if (moveBuf[0] == moveBuf[2] && moveBuf[1] == moveBuf[3]) {
					canMove = true;
					phase = 0;

					GameCanvas.cursorGridX = cursorPos[0] / 25;
					GameCanvas.cursorGridY = cursorPos[1] / 25;

					if (GameCanvas.screenState != 29) {
						GameCanvas.cursorIndex = GameCanvas.cursorGridY * 25 + GameCanvas.cursorGridX;
						GameCanvas.cursorOwnership = cellGrid[(cursorPos[1] / 25 * 25 + cursorPos[0] / 25) * 6 + 4] & 3;
					}
				} else {
					moveBuf[0] += moveDelta[0];
					moveBuf[1] += moveDelta[1];
				}

				cursorPos[0] = moveBuf[0];
				cursorPos[1] = moveBuf[1];
				break;
			case 2:
				moveBuf[0] = cursorPos[0];
				moveBuf[1] = cursorPos[1];

				if (moveBuf[0] < moveBuf[2]) {
					moveDelta[0] = 1;
				} else if (moveBuf[0] > moveBuf[2]) {
					moveDelta[0] = -1;
				} else {
					moveDelta[0] = 0;
				}

				if (moveBuf[1] < moveBuf[3]) {
					moveDelta[1] = 1;
				} else if (moveBuf[1] > moveBuf[3]) {
					moveDelta[1] = -1;
				} else {
					moveDelta[1] = 0;
				}

				phase = 1;
				return;
			default:
				break;
		}
	}

	/** Suma los 4 valores de cada ciudad propia en cityLevels. */
	public static int totalCityValue() {
		int total = 0;
		for (int city = 0; city < 10; ++city) {
			for (int i = 0; i < 4 && ownedCities[city * 10 + 0] != -1; ++i) {
				total += cityLevels[city * 6 + 2 + i];
			}
		}

		return total;
	}

	private void handleAction() {
		int state;
		switch (GameCanvas.hoverType) {
			case 0:
				selectedIndex = findTargetIndex();
				if (selectedIndex == -1) return;
				GameCanvas.screen.openScreen(-12, 2, 75, 79, 27, 27, 0, 0, -1, 113, 113, true);
				GameCanvas.screenState = 48;
				busy = true;
				screenState = 1;
				state = 48;
				break;
			case 1:
			case 2:
			case 3:
				selectedIndex = findBuildingIndex();
				GameCanvas.screen.openScreen(-16, 2, 93, 67, 50, 50, purchaseCosts[GameCanvas.hoverType - 1], 0, 1, 115,
						117 + GameCanvas.hoverType - 1, false);
				busy = true;
				screenState = 1;
				state = 48;
				break;
			case 4:
				busy = true;
				bankIndex = findOrAddSlot(homePos[0] / 25, homePos[1] / 25);
				if (cityStatus[bankIndex * 6 + 2] != 0) {
					Hud.openScreen(30, 0);
					busy = true;
					screenState = 1;
					state = 84;
					break;
				}
				Hud.openScreen(-32, 10);
				Hud.setButtonPositions(83, 101, -1, -1, 83, 147, -1, -1);
				busy = true;
				screenState = 1;
				state = 83;
				break;
			case 5:
				busy = true;
				GameCanvas.screen.openScreen(35, 0, 0, 0, 0, 0, 0, 0, 0, 284, 285, false);
				screenState = 1;
				GameCanvas.screenState = 88;
				Hud.setButtonPositions(4, 180, -1, -1, 4, 210, -1, -1);
				return;
			case 6:
				busy = true;
				GameCanvas.screen.openScreen(35, 0, 4, 0, 0, 0, 0, 0, 0, 288, 289, false);
				screenState = 1;
				GameCanvas.screenState = 88;
				Hud.setButtonPositions(4, 180, -1, -1, 4, 210, -1, -1);
				return;
			case 7:
				busy = true;
				GameCanvas.screen.openScreen(35, 0, 1, 0, 0, 0, 0, 0, 0, 286, 287, false);
				screenState = 1;
				GameCanvas.screenState = 88;
				Hud.setButtonPositions(4, 180, -1, -1, 4, 210, -1, -1);
				return;
			case 8:
				busy = true;
				GameCanvas.screen.openScreen(35, 0, 14, 0, 0, 0, 0, 0, 0, 282, 283, false);
				screenState = 1;
				GameCanvas.screenState = 88;
				Hud.setButtonPositions(4, 180, -1, -1, 4, 210, -1, -1);
				return;
			case 9:
				Hud.openScreen(-5, 4);
				busy = true;
				screenState = 1;
				state = 23;
				break;
			case 10:
				busy = true;
				Hud.openScreen(-38, 2);
				screenState = 1;
				state = 24;
				break;
			case 11:
				GameCanvas.selectedCityIndex = findOwnedIndex(homePos[0] / 25, homePos[1] / 25);
				GameCanvas.screen.cityValueTotal = totalCityValue();
				Hud.openScreen(7, 0);
				Hud.titleIndex = 109;
				busy = true;
				screenState = 1;
				state = 27;
				break;
			case 12:
				GameCanvas.screen.openScreen(-31, 10, 75, 79, 27, 27, 189, 27, -1, 125, 126, true);
				busy = true;
				screenState = 1;
				Hud.setButtonPositions(84, 70, -1, -1, 85, 145, -1, -1);
				state = 82;
				break;
			case 15:
				Hud.openScreen(-29, 3);
				GameCanvas.introState = 3;
				screenState = 1;
				state = 23;
				break;
			case 16:
				selectedIndex = findTargetIndex();
				if (selectedIndex == -1) return;
				GameCanvas.screen.openScreen(-22, 3, 75, 71, 27, 27, 189, 27, -1, 128, 130, true);
				queueState(64, 1);
				busy = true;
				screenState = 1;
				return;
			default:
				return;
		}

		queueState(state, 1);
	}

	public static int getCellOwner(int cell) {
		int highBit = (cellGrid[cell * 6 + 5] >> 1) & 0x40;
		int lowBits = (cellGrid[cell * 6 + 4] & 0xFC) >> 2;
		return highBit | lowBits;
	}

	private void handleSelect(int type) {
		if (mode == 14 || phase != 0) {
			return;
		}
		int gx, gy;
		switch (type) {
			case 0:
			case 2: {
				gx = cursorPos[0] / 25;
				gy = cursorPos[1] / 25;

				int cellStage = cellGrid[6 * (gy * 25 + gx) + 4] & 0x03;
				int cellCode = cellGrid[6 * (gy * 25 + gx) + 5] & 0x0F;

				if (!AppMain.gameData.fullAccess && cellCode != 0 && cellStage == 2) {
					return;
				}
				GameCanvas.selectedSlot = -1;

				switch (cellStage) {
					case 0:
						GameCanvas.screen.openScreen(38, 0, 0, 0, 0, 0, 0, 0, 0, 353, 253, false);
						hudVisible = false;
						screenState = 1;
						GameCanvas.screenState = 74;
						queueState(74, 1);
						return;
					case 2:
						if ((cellGrid[(cursorPos[1] / 25 * 25 + cursorPos[0] / 25) * 6 + 5] & 0x0F) == 5) {
							GameCanvas.boardOffset = cursorPos[1] / 25 * 25 + cursorPos[0] / 25;
							GameCanvas.boardOffset *= 6;

							tempCityIndex = findCellIndex();

							GameCanvas.screenState = 19;
							screenState = 0;
							busy = true;
							applyTiles();

							Hud.copyPositions();

							GameCanvas.introState = 0;

							onWorldMap = false;
							hasSelection = true;
						} else {
							Hud.openScreen(0, 8);

							GameCanvas.introState = 3;

							busy = true;
							screenState = 1;
							queueState(23, 1);
							hasSelection = false;
						}
						return;
					default:
						return;
				}
			}
			case 3:
				gx = cursorPos[0] / 25;
				gy = cursorPos[1] / 25;

				screenState = 1;
				selectedOwner = getCellOwner(gy * 25 + gx);
				busy = true;
				Hud.openScreen(29, 0);
				hudVisible = false;
				queueState(81, 1);
				return;
			default:
				break;
		}
	}

	public final int randomInt(int max) {
		return Math.abs(rng.nextInt()) % (max + 1);
	}

	private void initSprites() {
		int length = GameCanvas.sparksA.length / 4;
		int offset, directionX;

		for (int i = 0; i < length; ++i) {
			if ((rng.nextInt() % 2) == 0) {
				offset = 3;
				directionX = 1;
			} else {
				offset = 11;
				directionX = -1;
			}

			GameCanvas.sparksA[i << 2] = (short) (randomInt(6) * 77 + 60 + offset + 20);
			GameCanvas.sparksA[(i << 2) + 1] = (short) (randomUpTo(371) + 20);
			GameCanvas.sparksA[(i << 2) + 2] = (short) randomUpTo(4);
			GameCanvas.sparksA[(i << 2) + 3] = (short) ((randomUpTo(2) + 1) * directionX);
		}

		length = GameCanvas.sparksB.length / 4;

		for (int i = 0; i < length; ++i) {
			if ((rng.nextInt() % 2) == 0) {
				offset = 3;
				directionX = 1;
			} else {
				offset = 11;
				directionX = -1;
			}

			GameCanvas.sparksB[i << 2] = (short) randomUpTo(465);
			GameCanvas.sparksB[(i << 2) + 1] = (short) (randomUpTo(4) * 97 + 80 + offset + 20);
			GameCanvas.sparksB[(i << 2) + 2] = (short) randomUpTo(4);
			GameCanvas.sparksB[(i << 2) + 3] = (short) ((randomUpTo(2) + 1) * directionX);
		}
	}

	private static boolean consumeFlag(int index) {
		if (pressedFlags[index]) {
			pressedFlags[index] = false;
			return true;
		}
		return false;
	}

	public static void showConnectionError() {
		if (Loader.lastResult != 0) {
			textIndex = Loader.lastResult;
		}

		captionChars = AppMain.langStrings[textIndex];

		if (textIndex == 17) {
			captionChars = new StringBuffer().append(String.valueOf(captionChars)).append(Loader.pendingName).toString().toCharArray();
		}

		if (textIndex == 18) {
			GameCanvas.screen.openScreen(26, 0, 0, 0, 0, 0, 0, 0, 0, 18, 153, false);
		} else if (textIndex == 3) {
			GameCanvas.screen.openScreen(26, 0, 0, 0, 0, 0, 0, 0, 0, 3, 153, false);
		} else if (textIndex == 19) {
			GameCanvas.screen.openScreen(26, 0, 0, 0, 0, 0, 0, 0, 0, 19, 153, false);
		} else {
			AppMain.langStrings[8][AppMain.langStrings[8].length - 2] = (char) (48 + textIndex);
			GameCanvas.screen.openScreen(26, 0, 0, 0, 0, 0, 0, 0, 0, 8, 153, false);
		}

		enterState(74, -1);
		screenState = 1;
	}

	private void moveSprites() {
		int length = GameCanvas.sparksA.length / 4;
		int offset, start, direction;

		for (int i = 0; i < length; ++i) {
			GameCanvas.sparksA[(i << 2) + 1] += GameCanvas.sparksA[(i << 2) + 3];

			if (GameCanvas.sparksA[(i << 2) + 1] < 0 || GameCanvas.sparksA[(i << 2) + 1] > 371) {
				if ((rng.nextInt() % 2) == 0) {
					offset = 3;
					direction = 1;
					start = 1;
				} else {
					offset = 11;
					direction = -1;
					start = 369;
				}

				GameCanvas.sparksA[i << 2] = (short) (randomUpTo(6) * 77 + 60 + offset + 20);
				GameCanvas.sparksA[(i << 2) + 1] = (short) (start + 20);
				GameCanvas.sparksA[(i << 2) + 2] = (short) randomUpTo(4);
				GameCanvas.sparksA[(i << 2) + 3] = (short) ((randomUpTo(2) + 1) * direction);
			}
		}

		length = GameCanvas.sparksB.length / 4;

		for (int i = 0; i < length; ++i) {
			GameCanvas.sparksB[i << 2] += GameCanvas.sparksB[(i << 2) + 3];

			if (GameCanvas.sparksB[i << 2] < 0 || GameCanvas.sparksB[i << 2] > 445) {
				if ((rng.nextInt() % 2) == 0) {
					offset = 3;
					direction = 1;
					start = 1;
				} else {
					offset = 11;
					direction = -1;
					start = 443;
				}

				GameCanvas.sparksB[i << 2] = (short) (start + 20);
				GameCanvas.sparksB[(i << 2) + 1] = (short) (randomUpTo(4) * 97 + 80 + offset + 20);
				GameCanvas.sparksB[(i << 2) + 2] = (short) randomUpTo(4);
				GameCanvas.sparksB[(i << 2) + 3] = (short) ((randomUpTo(2) + 1) * direction);
			}
		}
	}

	public final void frameTick() {
		// Se guarda el progreso cada 5 min
		if (nowMillis - lastSaveTime > 300000L) {
			lastSaveTime = nowMillis;

			byte[] record = new byte[1];
			record[0] = (byte) AppMain.colorScheme;

			AppMain.saveRecord("color", record, 0);
			AppMain.saveRecord("money", intToBytes(money), 0);
			AppMain.saveRecord("spies", intToBytes(spyCount), 0);
			AppMain.saveRecord("normal", cityLevels, 0);

			record[0] = (byte) gangType;
			AppMain.saveRecord("typeGang", record, 0);

			if (factionMark != 0) {
				record[0] = (byte) factionMark;
				AppMain.saveRecord("fm", record, 0);
			}
		}

		dispatchEvent();
		updateState();
		updateScreen();

		// Replies are read in the game, and outside it while loading: a first login, a deleted game
		// (its 52), the main menu's rankings.
		if (syncPending && (syncEnabled || loading)) {
			processMessages();
		}
	}

	public final void update() {
		processInput();
		updateHold();

		switch (screenState) {
			case 1: {
				if (GameCanvas.screenState == 43) {
					if (nowMillis - GameCanvas.zoomBoxStepTime > 10L) {
						GameCanvas.zoomBoxStepTime = nowMillis;

						GameCanvas.zoomBoxAngle = GameCanvas.zoomBoxAngle - 4 == 0 ? 360 : GameCanvas.zoomBoxAngle - 20;
						GameCanvas.zoomBoxLeft--;
						GameCanvas.zoomBoxTop--;
						GameCanvas.zoomBoxWidth += 2;
						GameCanvas.zoomBoxHeight += 2;

						if (GameCanvas.zoomBoxWidth >= 120 && GameCanvas.zoomBoxHeight >= 120) {
							GameCanvas.screenState = 79;
						}
					}
					break;
				}

				stepScroll();
				updateScroll();
				if (Hud.screen == -18 && nowMillis - GameCanvas.screen.lastTime < 500L && GameCanvas.screen.dirty) {
					GameCanvas.screen.slideOffset += 2;
					if (GameCanvas.screen.slideOffset >= 106) {
						GameCanvas.screen.slideOffset = 0;
						GameCanvas.screen.dirty = false;
						break;
					}
					GameCanvas.screen.lastTime = nowMillis;
				}
				break;
			}

			default: {
				followCameraStep();
				glideCursor();
				glideCursor();
				markCameraScroll();
				break;
			}
		}
		moveWanderer();
	}

	// Marca hacia donde debe desplazarse la camara para seguir al cursor
	private static void markCameraScroll() {
		short followX;
		short followY;

		if (GameCanvas.screenState == 29) {
			followX = targetPos[0];
			followY = targetPos[1];
		} else {
			if (GameCanvas.screenState != 12) {
				cameraScrollFlags = 0;
				return;
			}
			followX = cursorPos[0];
			followY = cursorPos[1];
		}

		if (lastPos[0] - followX > 64) {
			cameraScrollFlags |= 1;
		}
		if (-(lastPos[0] - followX) > 64) {
			cameraScrollFlags |= 2;
		}
		if (lastPos[1] - followY > 86) {
			cameraScrollFlags |= 4;
		}
		if (-(lastPos[1] - followY) > 86) {
			cameraScrollFlags |= 8;
		}
	}

	private static void followCameraStep() {
		if (cameraScrollFlags != 0) {
			int stepX = 0, stepY = 0;
			short followX, followY;
			int limitX, minLimitX, limitY, minLimitY;

			if (GameCanvas.screenState != 12) {
				followX = targetPos[0];
				followY = targetPos[1];
				limitX = 445;
				minLimitX = 0;
				limitY = 371;
				minLimitY = 0;
			} else {
				followX = cursorPos[0];
				followY = cursorPos[1];
				limitX = 610;
				minLimitX = 9;
				limitY = 496;
				minLimitY = -2;
			}

			if ((cameraScrollFlags & 1) == 1) {
				if (lastPos[0] <= followX) {
					cameraScrollFlags &= ~1;
				}
				stepX = -2;
			}
			if ((cameraScrollFlags & 2) == 2) {
				if (lastPos[0] >= followX) {
					cameraScrollFlags &= ~2;
				}
				stepX = 2;
			}
			if ((cameraScrollFlags & 4) == 4) {
				if (lastPos[1] <= followY) {
					cameraScrollFlags &= ~4;
				}
				stepY = -2;
			}
			if ((cameraScrollFlags & 8) == 8) {
				if (lastPos[1] >= followY) {
					cameraScrollFlags &= ~8;
				}
				stepY = 2;
			}

			if (stepX != 0 && lastPos[0] + stepX + 88 - 24 <= limitX && lastPos[0] + stepX - 88 + 24 >= minLimitX) {
				scrollPos[0] += stepX;
				scrollCell[0] = (byte) (scrollPos[0] / 8);
				lastPos[0] += stepX;
				GameCanvas.centerCamera();
			}

			if (stepY != 0 && lastPos[1] + stepY + 110 - 24 <= limitY && lastPos[1] + stepY - 110 + 24 >= minLimitY) {
				scrollPos[1] += stepY;
				scrollCell[1] = (byte) (scrollPos[1] / 8);
				lastPos[1] += stepY;
				GameCanvas.centerCamera();
			}
		}
	}

	public static int sinLookup(int value) {
		int input = value % 360;
		if (input < 0)
			input = 360 + input;

		int sign = 1;
		if (input > 90 && input <= 180) {
			sign = -1;
			input = 180 - input;
		} else if (input > 180 && input <= 270) {
			sign = -1;
			input = input - 180;
		} else if (input > 270 && input <= 360) {
			sign = 1;
			input = 360 - input;
		}
		return sign * sinTable[input];
	}

	public static void enterState(int state, int direction) {
		// A slide (12, 24, 14) ends in previousState: one begun during it keeps that return.
		if (mode != 12 && mode != 24 && mode != 14) {
			previousState = mode;
		}
		returnState = state;
		mode = 24;
		Hud.slideDirection = direction;
		busy = true;
	}

	public static void queueState(int state, int direction) {
		int end = direction != 1 && (Hud.screen != -18 || !inMainMenu) && state != 88 ? 0 : 1;
		busy = true;
		pushState(state, mode, direction, end);
	}

	public static void pushState(int state, int origin, int direction, int end) {
		previousState = origin;
		returnState = state;
		mode = 12;
		Hud.slideDirection = direction;
		subState = direction == 1 ? 1 : end;
	}

	private static void clearBuilding(int cell) {
		int col = cell % 25;
		int row = cell / 25;
		for (int i = 0; i < 30; i++) {
			if (buildings[i * 11 + 0] == col && buildings[i * 11 + 1] == row) {
				buildings[i * 11 + 0] = (byte) -1;
				buildings[i * 11 + 1] = (byte) -1;

				buildings[i * 11 + 8] = (byte) 0;
				buildings[i * 11 + 6] = (byte) 0;
				buildings[i * 11 + 7] = (byte) 0;
				buildings[i * 11 + 9] = (byte) 0;
			}
		}
	}

	private static void clearCity(int cell) {
		int col = cell % 25;
		int row = cell / 25;

		for (int i = 0; i < 10; i++) {
			if (ownedCities[i * 10 + 0] == col && ownedCities[i * 10 + 1] == row) {
				ownedCities[i * 10 + 0] = (byte) -1;
				ownedCities[i * 10 + 1] = (byte) -1;
			}
		}
	}

	public static void resetCities() {
		for (int i = 0; i < ownedCities.length / 10; i++) {
			ownedCities[i * 10 + 0] = (byte) -1;
			ownedCities[i * 10 + 1] = (byte) -1;

			cityLevels[i * 6 + 0] = (byte) -1;
			cityLevels[i * 6 + 1] = (byte) -1;
		}
	}

	private void recordCity(int col, int row, byte[] args) {
		errorStep = 14;
		for (int i = 0; i < ownedCities.length / 10; i++) {
			errorStep = 15;

			if (col == ownedCities[i * 10 + 0] && row == ownedCities[i * 10 + 1]) {
				errorStep = 16;
				cityLevels[i * 6 + 2] = args[3];
				errorStep = 17;
				cityLevels[i * 6 + 3] = args[4];
				errorStep = 18;
				cityLevels[i * 6 + 4] = args[5];
				errorStep = 19;
				cityLevels[i * 6 + 5] = args[6];
				errorStep = 20;

				int index = findOrAddSlot(col, row);
				errorStep = 21;

				if (args.length == 8 && args[7] == -1) {
					errorStep = 22;
					cityStatus[index * 6 + 2] = (byte) 0;
					errorStep = 23;
					cityStatus[index * 6 + 3] = (byte) (args[7] + 1);
					errorStep = 24;
					AppMain.saveRecord("bm", cityStatus, 0);
					errorStep = 25;
				} else if (args.length == 8) {
					errorStep = 26;
					cityStatus[index * 6 + 3] = (byte) (args[7] + 1);
					errorStep = 27;
					cityStatus[index * 6 + 2] = (byte) 1;
					errorStep = 28;
					if (0 == cityStatus[index * 6 + 4]) {
						errorStep = 29;
						cityStatus[index * 6 + 4] = (byte) costTable[args[7]];
						errorStep = 30;
					}
					errorStep = 31;
					AppMain.saveRecord("bm", cityStatus, 0);
					errorStep = 32;
				}
				return;
			}
			if (-1 == ownedCities[i * 10 + 0] && -1 == ownedCities[i * 10 + 1]) {
				errorStep = 33;
				ownedCities[i * 10 + 0] = (byte) col;
				errorStep = 34;
				ownedCities[i * 10 + 1] = (byte) row;
				errorStep = 35;
				cityLevels[i * 6 + 0] = (byte) col;
				errorStep = 36;
				cityLevels[i * 6 + 1] = (byte) row;
				errorStep = 37;
				cityLevels[i * 6 + 2] = args[3];
				errorStep = 38;
				cityLevels[i * 6 + 3] = args[4];
				errorStep = 39;
				cityLevels[i * 6 + 4] = args[5];
				errorStep = 40;
				cityLevels[i * 6 + 5] = args[6];
				errorStep = 41;

				int index = findOrAddSlot(col, row);
				errorStep = 42;
				errorX = col;
				errorY = row;
				errorCell = index;

				if (args.length == 8 && args[7] == -1) {
					errorStep = 43;
					cityStatus[index * 6 + 3] = (byte) (args[7] + 1);
					errorStep = 44;
					cityStatus[index * 6 + 2] = (byte) 0;
					errorStep = 45;
				} else if (args.length == 8) {
					errorStep = 46;
					cityStatus[index * 6 + 3] = (byte) (args[7] + 1);
					errorStep = 47;
					cityStatus[index * 6 + 2] = (byte) 1;
					errorStep = 48;

					if (0 == cityStatus[index * 6 + 4]) {
						errorStep = 49;
						cityStatus[index * 6 + 4] = (byte) costTable[args[7]];
						errorStep = 50;
					}
				}
				return;
			}
		}
	}

	// Recalcula la fama (factionMark) a partir de ciudades, tropas, edificios y dinero
	public static void updateFame() {
		byte[] buildingStats = new byte[20];
		byte[] troopTotals = new byte[10];
		for (int i = 0; i < 30; i++) {
			int owner;
			if (buildings[i * 11 + 8] != 0
					&& (owner = findOwnedIndex(buildings[i * 11 + 0], buildings[i * 11 + 1])) != -1) {
				buildingStats[(owner << 1) + 1]++;
				buildingStats[owner << 1] = (byte) ((buildings[i * 11 + 10] + buildingStats[owner << 1]) / 2);
			}
		}

		int troopScore = 0;
		int maxMoney = 99999;
		int maxTroops = AppMain.troopPrices[0] * 50;
		int maxBuildings = AppMain.buildingPrices[2] * 100 * 30;
		for (int i = 0; i < 10; i++) {
			troopScore = troopScore + AppMain.troopPrices[3] * cityLevels[i * 6 + 2]
					+ AppMain.troopPrices[2] * cityLevels[i * 6 + 3]
					+ AppMain.troopPrices[1] * cityLevels[i * 6 + 4]
					+ AppMain.troopPrices[0] * cityLevels[i * 6 + 5];
			troopTotals[i] += cityLevels[i * 6 + 2];
			troopTotals[i] += cityLevels[i * 6 + 3];
			troopTotals[i] += cityLevels[i * 6 + 4];
			troopTotals[i] += cityLevels[i * 6 + 5];
			byte troopShare = (byte) (troopTotals[i] * 100 / 50);
			ownedCities[i * 10 + 2] = (byte) (55 * buildingStats[i << 1] / 100);
			ownedCities[i * 10 + 2] += (byte) (45 * troopShare / 100);
		}

		int cityScore = 0;
		int buildingValue = 0;
		for (int i = 0; i < 10; i++) {
			int base;
			if ((base = (ownedCities[i * 10 + 1] * 25 + ownedCities[i * 10 + 0]) * 6) >= 0) {
				if ((cellGrid[base] & 0xF) == 6) {
					cityScore += 5;
				} else {
					cityScore += 10;
				}
			}
		}
		for (int i = 0; i < 30; i++) {
			if (buildings[i * 11 + 8] != 0) {
				buildingValue += AppMain.buildingPrices[buildings[i * 11 + 8] - 1] * 100;
			}
		}

		int troopPercent = troopScore * 100 / maxTroops % 101;
		if (money > 99999) {
			money = 99999;
		}
		int moneyPercent = money * 100 / maxMoney % 101;
		int buildingPercent = buildingValue * 100 / maxBuildings % 101;
		factionMark = (cityScore * 20 / 100 + (moneyPercent + troopPercent * 2 + buildingPercent * 2) / 5 * 80 / 100) % 101;
		if (factionMark < 0) {
			factionMark = 0;
		}
		byte[] record = new byte[1];
		record[0] = (byte) factionMark;
		AppMain.saveRecord("fm", record, 0);

		int rest = factionMark % 100;
		moneyChars[0] = factionMark > 99 ? (char) (factionMark / 100 + 48) : ' ';
		moneyChars[1] = factionMark > 9 ? (char) (rest / 10 + 48) : ' ';
		moneyChars[2] = (char) (rest % 10 + 48);
		moneyChars[3] = ' ';
	}

	// Compone un mensaje a partir de las lineas de texto que empiezan en index hasta la marcada con '%'
	private static String buildMessage(int index, String place) {
		String text = "";
		for (; AppMain.langStrings[index][1] != '%'; index++) {
			if (AppMain.langStrings[index][0] == '$') {
				StringBuffer buffer;
				String part;
				switch (AppMain.langStrings[index][1] - 48) {
					case 1:
						buffer = new StringBuffer().append(text).append(" ");
						part = place;
						break;
					case 2:
						buffer = new StringBuffer().append(text).append(" ");
						part = String.valueOf(Hud.lines[1]);
						break;
					case 3:
						buffer = new StringBuffer().append(text).append(" ");
						part = String.valueOf(Hud.lines[0]);
						break;
					default:
						continue;
				}
				text = buffer.append(part).toString();
			} else {
				text = new StringBuffer().append(text).append(" ").append(String.valueOf(AppMain.langStrings[index])).toString();
			}
		}
		if (Hud.lines[3] != null && Hud.lines[2] != null) {
			return new StringBuffer().append(text).append(".\n").append(String.valueOf(AppMain.langStrings[163])).append(" ")
					.append(String.valueOf(Hud.lines[3])).append(" \n").append(String.valueOf(AppMain.langStrings[164])).append(" ")
					.append(String.valueOf(Hud.lines[2])).append(" \n").append(".").toString();
		}
		return text;
	}

	/** Reduce TTL de mensajes y limpia los que terminaron */
	public static void advanceLedger() {
		int size = GameCanvas.messages.size();

		for (int i = 0; i < size; i++) {
			byte[] entry = (byte[]) GameCanvas.messages.elementAt(i);

			entry[6]++;

			if (entry[6] >= entry[5]) {
				GameCanvas.messages.removeElementAt(i--);
				size = GameCanvas.messages.size();
			} else {
				GameCanvas.messages.setElementAt(entry, i);
			}
		}
	}
}
