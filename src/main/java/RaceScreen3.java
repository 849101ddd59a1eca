/*
 * Runs a five-entry menu and the panels each entry opens. Entry 0 is a race setup flow: a
 * saved-name list, name entry, a choice between two modes, a track carousel and a two-option track
 * dialog. The other entries are a sound and vibration panel, two text pages and a quit prompt.
 * handleKey() only records choices in fields: state, subScreen, phase, moveState, selectMode and
 * row or pointer coordinates. paint() draws the current panel, moves its slide animation one step
 * per frame, and usually changes phase, state or screen once a panel has slid fully off to the
 * right. Many choices are recognised by comparing a coordinate with the exact expression that set
 * it, so a position formula changed in one place must be changed everywhere it is tested.
 */
import javax.microedition.lcdui.Image;

/**
 * Extends GameCanvas2; graphics, hud, frameTime, trackCategory and firstTrack are used without
 * being declared here, so they are inherited members.
 */
public final class RaceScreen3 extends GameCanvas2 {
    /**
     * Highlighted menu entry, 0 to 4; the up and down keys wrap it at both ends in state 0, and in
     * state 1 it selects which panel paint() draws. As a static it keeps its value when a new
     * instance is created.
     */
    public static int subScreen = 0;
    /**
     * Step inside entry 0: 0 is the saved-name list, 1 name entry, 2 the mode choice, 5 the track
     * carousel and 6 the track dialog. paint() draws nothing for 3 and 4, while handleKey() also
     * tests 3, 4, 7, 8 and 10.
     */
    public static int phase = 0;
    
    /**
     * Screen size is copied when the instance is created, and every layout value below is derived
     * from it by shifts; on a 176x208 screen, for example, screenWidth >> 2 is 44 and screenHeight
     * >> 4 is 13.
     */
    private int screenWidth = Resources.screenWidth;
    private int screenHeight = Resources.screenHeight;
    
    /**
     * 0 shows the menu list, 1 shows the panel for subScreen, and 10 shows the two-button screen
     * that comes before entry 0's panel. Static, so other classes can read or reset it.
     */
    public static int state = 0;
    
    /**
     * Frame counter for the blinking arrows in phase 5; it counts down from 12 to 0 and then
     * starts again.
     */
    private int blinkCounter = 0;
    /**
     * Left x of the sliding panel: screenWidth means fully off to the right, and screenWidth >> 2
     * means at rest. Entry 4 instead uses it for the right half of its prompt.
     */
    private int panelX = 0;
    /**
     * x of the sliding heading text, which rises to 10 while a panel opens and falls while it
     * closes. Entry 4 uses it for the left half of its prompt.
     */
    private int panelOffset = 0;
    /**
     * y of label 22 in phase 2; it is set together with rowYHigh so that the two labels trade
     * places when the selection changes.
     */
    private int rowYLow = 0;
    /**
     * y of label 26 in phase 2, and also the record of which mode option is selected: h/2 + 20
     * (124 on 208) or h/2 + 50 (154). handleKey() and the phase 2 slide-out both branch on it.
     */
    private static int rowYHigh = 0;
    
    /**
     * Set to h/2 + h/4 and h/2 + h/32 and swapped by the side keys in phase 3; only handleKey()
     * reads menuRowA and menuRowB.
     */
    private int menuRowA = 0;
    private int menuRowB = 0;
    /**
     * x offset of the phase 2 highlight from panelX. The start value, w/4 + w/16 (55 on 176), puts
     * it on careerImage at panelX + 55, and -5 puts it on optionImage at panelX - 5.
     */
    private int optionImgOffset = (screenWidth >> 2) + (screenWidth >> 4);
    
    /**
     * 0 means the panel is sliding in or resting, and 2 means it is sliding out toward its result.
     * Entry 4 also sets 1 on cancel, and its paint code treats every value other than 0 as
     * closing.
     */
    private static int moveState = 0;
    /**
     * Chosen with moveState 2: 0 means the slide-out goes forward to the next step, and 1 means it
     * goes back a step.
     */
    private static int selectMode = 0;
    /**
     * Pending carousel step: 1 moves swingOffset one slot down and 2 one slot up. paint() applies
     * it once and clears it to 0, so each key press moves exactly one slot.
     */
    private int swingDir = 0;
    /**
     * Carousel shift, always 0 or a negative multiple of w/4 + w/16; phase 6 reads it to learn
     * which track type was chosen.
     */
    private int swingOffset = 0;
    
    /**
     * y of the highlight on the two-button screen, one pixel above a button row: 90 for the upper
     * button and 116 for the lower on a 208-tall screen.
     */
    private static int cursorY = 0;
    /**
     * 0 or 1: which option the phase 6 dialog highlights. It is added to the first text id so the
     * rounded box takes the width of the selected option's text.
     */
    private int optionIndex = 0;
    
    /**
     * The vibration choice shown in the sound panel; it takes effect only when confirmed.
     */
    private boolean vibrationOnChosen = true;
    /**
     * true while the sound panel's second row (vibration) is selected rather than the music row.
     */
    private boolean vibrationRowSelected = false;
    
    /**
     * Start position of the pointer, 31 by 94 on a 176x208 canvas; handleKey() and paint()
     * compare against these exact formulas to tell which row is chosen.
     */
    private int pointerX = (screenWidth >> 2) - 13;
    /**
     * The down key moves it 16 pixels lower (110 on 208) and the up key moves it back. At
     * slide-out, the start value opens name entry and the lower value goes to phase 2 with the
     * highlighted saved name.
     */
    private int pointerY = (screenHeight >> 2) + (screenHeight >> 4) + (screenHeight >> 5) + 23;
    
    /**
     * Static and loaded only while null, so every instance after the first reuses the same,
     * possibly scaled, image; dispose() leaves it set.
     */
    public static Image backgroundImage = null;
    private Image startImage = null;
    private Image barImage = null;
    private Image loadImage = null;
    private Image optionImage = null;
    private Image careerImage = null;
    private Image mudImage = null;
    private Image rallyImage = null;
    private Image f1Image = null;
    private Image streetImage = null;
    /**
     * Highlight frame drawn over whichever of the two phase 2 option images optionImgOffset points
     * at.
     */
    private Image optionTrans = null;
    private Image pointerImage = null;
    /**
     * Drawn plain and through drawRegion transforms (mirror, 180, 90 and 270 degrees) to make
     * left, right, up and down arrows.
     */
    private Image arrowImage = null;
    /**
     * Highlight drawn over the selected menu row in state 0 and over the chosen button in state
     * 10.
     */
    private Image transImage = null;
    /**
     * Shared store from GameView.data; loadRecords() and saveRecords() move all the names at once
     * as a byte[][].
     */
    private RecordStorage saveManager;
    /**
     * Replaced with a new instance each time name entry starts, so each visit gets its own input
     * state.
     */
    private MultiTapInput nameEntry;
    /**
     * One row per saved name, passed to TextRenderer with its length; paint() and the name shift
     * use rows 0 to 3.
     */
    private byte[][] savedNames;
    
    /**
     * Set by confirm and back in phase 0 and by up and down in phase 8; only the back key reads
     * it, as a threshold test.
     */
    private int targetX = 0;
    /**
     * Marks a slide-out started by the back key in phases 0 and 6, so that the slide-out goes back
     * instead of forward; it is cleared when read or when a panel opens.
     */
    private static boolean backPressed;
    /**
     * y of the phase 6 highlight box: h/2 - h/8 + 1 (79 on 208) for the upper option and h/2 + h/8
     * + 1 (131) for the lower one. The slide-out compares it with the upper value to set
     * firstTrack.
     */
    private int dialogY = 0;

    /**
     * Loads the saved names (creating the store first if loadRecords() returns null), then loads
     * the images, then computes the starting row positions from the screen height.
     */
    public RaceScreen3() {
        this.saveManager = GameView.data;
        this.nameEntry = new MultiTapInput();
        this.savedNames = this.saveManager.loadRecords();
        // A null result is taken to mean the store does not exist yet; initStore() runs once and
        // the records are read again.
        if (this.savedNames == null) {
            this.saveManager.initStore();
            this.savedNames = this.saveManager.loadRecords();
        }
        
        try {
            if (backgroundImage == null) {
                // 176x208 is used unchanged; any other size gets the same image scaled to the full
                // screen.
                if (Resources.screenWidth == 176 && Resources.screenHeight == 208) {
                    backgroundImage = Image.createImage("/2D/7s_background.png");
                } else {
                    backgroundImage = Resources.scaleImage(Image.createImage("/2D/7s_background.png"), Resources.screenWidth, Resources.screenHeight);
                }
            }
            startImage = Image.createImage("/2D/7s_start.png");
            optionTrans = Image.createImage("/2D/7s_optiontran.png");
            barImage = Image.createImage("/2D/7s_imgbar.png");
            loadImage = Image.createImage("/2D/7s_loadimg.png");
            pointerImage = Image.createImage("/2D/7s_pointer.png");
            arrowImage = Image.createImage("/2D/7s_arrow.png");
            Image.createImage("/2D/7s_lock.png");
            optionImage = Image.createImage("/2D/7s_optionimg.png");
            careerImage = Image.createImage("/2D/7s_careeimg.png");
            mudImage = Image.createImage("/2D/7s_mudtrack.png");
            rallyImage = Image.createImage("/2D/7s_rally.png");
            f1Image = Image.createImage("/2D/7s_F1.png");
            streetImage = Image.createImage("/2D/7s_street.png");
            transImage = Image.createImage("/2D/7s_trans.png");
        } catch (Exception e) {}
        
        // Starting values on a 208-tall screen: menuRowA 156, menuRowB 110, cursorY 90 (upper
        // button), rowYLow 154, rowYHigh 124 (first mode option) and dialogY 79 (upper option).
        this.menuRowA = (screenHeight >> 1) + (screenHeight >> 2);
        this.menuRowB = (screenHeight >> 1) + (screenHeight >> 5);
        cursorY = (screenHeight >> 1) - (screenHeight >> 4) - 1;
        this.rowYLow = (screenHeight >> 1) + 50;
        rowYHigh = (screenHeight >> 1) + 20;
        this.dialogY = (screenHeight >> 1) - (screenHeight >> 3) + 1;
    }

    /**
     * Handles one key press. During name entry every key goes to nameEntry and nothing else runs.
     * Otherwise most keys only set moveState, selectMode or a coordinate; the result of a confirm
     * or back happens in paint() once the sliding panel reaches the right edge.
     */
    public final void handleKey(int key) {
        if (phase == 1) {
            // onKey() returning true commits the typed name; any other key is consumed here
            // without further effect.
            if (this.nameEntry.onKey(key)) {
                // shift the saved names down and put the new one first
                for (int j = 3; j > 0; j--) {
                    // Index 3 is overwritten, so the oldest of the four names is dropped; the loop
                    // needs savedNames to have at least four rows.
                    this.savedNames[j] = this.savedNames[j - 1];
                }
                this.savedNames[0] = this.nameEntry.getBuffer();
                // Written back to the store at once, so the new name survives even if the flow is
                // left before a race.
                this.saveManager.saveRecords(this.savedNames);
                // Goes straight to phase 2 with no slide. textIndex was reset to 0 when name entry
                // began, so phase 2 shows the name just placed at index 0.
                phase = 2;
            }
        } else {
            switch (key) {
                // Codes -22 and -7 both act as confirm.
                case -22:
                case -7:
                    // Confirming entry 0 from the menu first opens the two-button screen (state
                    // 10). KrazeHud.stripsLoaded marks that this screen is up, and because it is
                    // now true, the panel-opening switch below is skipped for this press.
                    if (state == 0 && subScreen == 0 && !KrazeHud.stripsLoaded) {
                        KrazeHud.stripsLoaded = true;
                        state = 10;
                    } else if (state == 10 && subScreen == 0 && KrazeHud.stripsLoaded) {
                        // The lower button (cursorY 116 on 208) leaves for screen 5. The upper
                        // button sets state 0 and clears the flag, so the switch below then opens
                        // entry 0's panel in this same call.
                        if (cursorY == (screenHeight >> 1) + (screenHeight >> 4) - 1) {
                            KrazeHud.stripsLoaded = false;
                            GameView.setScreen(5);
                            cursorY = (screenHeight >> 1) + (screenHeight >> 4) - 1;
                        } else {
                            state = 0;
                            KrazeHud.stripsLoaded = false;
                        }
                    }
                    if (!KrazeHud.stripsLoaded) {
                        switch (state) {
                            // Opens the panel for the current entry: it starts just past the right
                            // edge and paint() slides it in frame by frame. Every entry but 0
                            // starts its pointer at w/4 + w/8, the position that quits in entry 4.
                            case 0:
                                backPressed = false;
                                state = 1;
                                moveState = 0;
                                this.panelX = screenWidth;
                                this.panelOffset = 0;
                                this.blinkCounter = 0;
                                if (subScreen == 0) {
                                    this.pointerX = (screenWidth >> 2) - 13;
                                } else {
                                    this.pointerX = (screenWidth >> 2) + (screenWidth >> 3);
                                }
                                break;
                            case 1:
                                if (subScreen == 0) {
                                    // panelX is snapped to rest so the slide-out always starts
                                    // from w/4. The guard returns only when neither pointer
                                    // coordinate is at its start; opening entry 0 sets pointerX to
                                    // its start, so the slide-out begins.
                                    if (phase == 0) {
                                        this.panelX = screenWidth >> 2;
                                        this.targetX = (screenHeight >> 1) + 2;
                                        if (pointerY != (screenHeight >> 2) + (screenHeight >> 4) + (screenHeight >> 5) + 23 && pointerX != (screenWidth >> 2) - 13) {
                                            return;
                                        }
                                        moveState = 2;
                                        selectMode = 0;
                                        return;
                                    } else {
                                        if (phase == 1) {
                                            selectMode = 0;
                                            moveState = 2;
                                            return;
                                        }
                                        if (phase == 3) {
                                            this.panelX = screenWidth >> 2;
                                            moveState = 2;
                                            selectMode = 0;
                                            if (menuRowA == (screenHeight >> 1) + (screenHeight >> 2)) {
                                                moveState = 2;
                                                selectMode = 0;
                                            }
                                            if (menuRowB == (screenHeight >> 1) + (screenHeight >> 2)) {
                                                this.targetX = (screenHeight >> 1) + (screenHeight >> 3) - ((screenHeight >> 5) + 1);
                                                moveState = 2;
                                                selectMode = 0;
                                                break;
                                            } else {
                                                return;
                                            }
                                        }
                                        // rowYHigh holds the mode option last chosen with the side
                                        // keys. h/2 + 20 confirms only in phase 2. h/2 + 50 starts
                                        // the slide-out in any phase that reaches here, which is
                                        // also how a confirm in phase 5 moves on after phase 2
                                        // chose that option.
                                        if (rowYHigh == (screenHeight >> 1) + 20) {
                                            if (phase == 2) {
                                                this.panelX = screenWidth >> 2;
                                                moveState = 2;
                                                selectMode = 0;
                                                // The phase 3 rows are reset to their first-option
                                                // values so a later visit starts there.
                                                this.menuRowA = (screenHeight >> 1) + (screenHeight >> 2);
                                                this.menuRowB = (screenHeight >> 1) + (screenHeight >> 5);
                                                break;
                                            } else {
                                                return;
                                            }
                                        } else if (rowYHigh == (screenHeight >> 1) + 50) {
                                            moveState = 2;
                                            selectMode = 0;
                                            break;
                                        } else {
                                            // Phase 6 lands here because entering it set rowYHigh
                                            // to h/2 + h/32 (110 on 208), which matches neither
                                            // test above.
                                            if (phase == 5) {
                                                backPressed = false;
                                                selectMode = 0;
                                                moveState = 2;
                                                break;
                                            } else if (phase == 6) {
                                                moveState = 2;
                                                selectMode = 0;
                                                break;
                                            } else {
                                                return;
                                            }
                                        }
                                    }
                                } else {
                                    // Entry 4: the pointer at w/4 + w/8 quits the MIDlet, and the
                                    // pointer at the right choice cancels. moveState 1 counts as
                                    // slide-out here, because paint() only tests for 0.
                                    if (subScreen == 4) {
                                        // w/4 + w/8 (66 on 176) is where a panel opening for any
                                        // entry other than 0 puts the pointer, so confirming
                                        // without moving it quits.
                                        if (pointerX == (screenWidth >> 2) + (screenWidth >> 3)) {
                                            GameView.midlet.quit();
                                            break;
                                        } else if (pointerX >= (screenWidth >> 1) + (screenWidth >> 2) - 3) {
                                            // Cancel: panelX and panelOffset restart from fixed
                                            // values, 15 or 45 by width and 0, so the closing
                                            // animation has the same length each time, and the
                                            // pointer returns to its entry 0 start.
                                            moveState = 1;
                                            if (screenWidth > 200) {
                                                this.panelX = 45;
                                            } else {
                                                this.panelX = 15;
                                            }
                                            this.panelOffset = 0;
                                            this.blinkCounter = 0;
                                            pointerX = (screenWidth >> 2) - 13;
                                            break;
                                        } else {
                                            return;
                                        }
                                    } else {
                                        // Entries 2 and 3 ignore confirm, and so does entry 1 when
                                        // its chosen value matches the current setting.
                                        if (subScreen == 1) {
                                            if (!vibrationRowSelected) {
                                                // Applies the music choice only when it differs
                                                // from playback: on chosen while off starts it, off
                                                // chosen while on stops it, and otherwise the key is
                                                // ignored.
                                                if (!TitleScreen.musicOffChosen && !MidiPlayer.musicOn) {
                                                    MidiPlayer.musicOn = true;
                                                    Resources.musicPlayer.play();
                                                    TitleScreen.musicPlaying = true;
                                                    break;
                                                } else if (TitleScreen.musicOffChosen && MidiPlayer.musicOn) {
                                                    Resources.musicPlayer.stop();
                                                    MidiPlayer.musicOn = false;
                                                    TitleScreen.musicPlaying = false;
                                                    break;
                                                } else {
                                                    return;
                                                }
                                            } else if (vibrationOnChosen) {
                                                MainMIDlet.vibrateEnabled = true;
                                                MainMIDlet.vibrate();
                                                break;
                                            } else {
                                                MainMIDlet.vibrateEnabled = false;
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                }
                            default:
                                return;
                        }
                        return;
                    }
                    return;
                // -6 acts as back, and each test below reads state as left by the tests before it.
                case -6:
                    // From the two-button screen, back returns to the menu and resets stripsLoaded
                    // and three other KrazeHud values to 0.
                    if (state == 10 && subScreen == 0 && KrazeHud.stripsLoaded) {
                        KrazeHud.stripsLoaded = false;
                        KrazeHud.stripPos = 0;
                        KrazeHud.scrollX = 0;
                        KrazeHud.phase = 0;
                        state = 0;
                    }
                    // From the saved-name list, back switches straight to the two-button screen
                    // without a slide. state is then 10, so the state == 1 block below is skipped.
                    if (state == 1 && phase == 0 && subScreen == 0 && !KrazeHud.stripsLoaded) {
                        KrazeHud.stripsLoaded = true;
                        state = 10;
                    }
                    // Any other open panel starts a slide-out with selectMode 1. backPressed is
                    // also set in phases 0 and 6, which in entry 0 sends phase 6 back to phase 5
                    // rather than on to car selection.
                    if (state == 1) {
                        if (phase == 0 || phase == 6 || state == 10) {
                            backPressed = true;
                        }
                        this.panelX = screenWidth >> 2;
                        moveState = 2;
                        selectMode = 1;
                        // The text pages have no slide in paint(), so they return to the menu at
                        // once.
                        if (subScreen == 2 || subScreen == 3) {
                            state = 0;
                        }
                    }
                    if (phase == 0 && this.targetX >= (screenHeight >> 1) + 2) {
                        this.targetX = (screenHeight >> 1) + (screenHeight >> 4);
                        if (screenWidth > 200) {
                            this.panelX = 45;
                        } else {
                            this.panelX = 15;
                        }
                        this.panelOffset = 0;
                        return;
                    } else if (phase == 1) {
                        phase = 0;
                        return;
                    } else if (phase == 2) {
                        this.panelX = screenWidth >> 2;
                        moveState = 2;
                        selectMode = 1;
                        return;
                    } else if (phase == 3) {
                        this.panelX = screenWidth >> 2;
                        moveState = 2;
                        selectMode = 1;
                        return;
                    } else if (phase == 4) {
                        moveState = 2;
                        return;
                    } else if (phase == 10) {
                        moveState = 2;
                        return;
                    } else if (phase == 5) {
                        moveState = 2;
                        selectMode = 1;
                        return;
                    } else if (phase == 6) {
                        rowYHigh = (screenHeight >> 1) + 50;
                        this.rowYLow = (screenHeight >> 1) + 20;
                        moveState = 2;
                        selectMode = 1;
                        return;
                    } else if (phase == 7) {
                        moveState = 2;
                        selectMode = 1;
                        return;
                    } else if (phase == 8) {
                        moveState = 2;
                        selectMode = 1;
                        return;
                    } else {
                        phase = 0;
                        return;
                    }
                // The fire key and keypad 5 are ignored.
                case -5:
                case '5':
                    return;
                case -4:
                    // Each sound row has two values, so both side keys simply flip the selected
                    // row's choice; nothing is applied until confirm.
                    if (state == 1 && subScreen == 1) {
                        if (!vibrationRowSelected) {
                            if (TitleScreen.musicOffChosen) {
                                TitleScreen.musicOffChosen = false;
                            } else {
                                TitleScreen.musicOffChosen = true;
                            }
                        } else if (vibrationOnChosen) {
                            vibrationOnChosen = false;
                        } else {
                            vibrationOnChosen = true;
                        }
                    }
                    // Moves the pointer to the right choice, w/2 + w/4 - 3 (129 on 176), which the
                    // confirm test treats as cancel.
                    if (subScreen == 4) {
                        pointerX = (screenWidth >> 1) + (screenWidth >> 2) - 3;
                    }
                    if (state != 0) {
                        // Phase 2: moves both rows and the highlight to the right option; -3 sets
                        // the same three values back. The slide-out in paint() reads rowYHigh to
                        // decide where to go.
                        if (phase == 2) {
                            rowYHigh = (screenHeight >> 1) + 50;
                            this.rowYLow = (screenHeight >> 1) + 20;
                            this.optionImgOffset = -5;
                            return;
                        } else if (phase == 3) {
                            this.menuRowA = (screenHeight >> 1) + (screenHeight >> 5);
                            this.menuRowB = (screenHeight >> 1) + (screenHeight >> 2);
                            return;
                        } else if (phase == 6) {
                            this.rowYLow = (screenHeight >> 1) + (screenHeight >> 5);
                            rowYHigh = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 5);
                            return;
                        } else if (phase == 5) {
                            // Requests one carousel step toward more negative swingOffset; paint()
                            // applies it on the next frame.
                            this.swingDir = 1;
                            return;
                        }
                    }
                    return;
                case -3:
                    if (state == 1 && subScreen == 1) {
                        if (!vibrationRowSelected) {
                            if (TitleScreen.musicOffChosen) {
                                TitleScreen.musicOffChosen = false;
                            } else {
                                TitleScreen.musicOffChosen = true;
                            }
                        } else if (vibrationOnChosen) {
                            vibrationOnChosen = false;
                        } else {
                            vibrationOnChosen = true;
                        }
                    }
                    // Moves the pointer back to the left choice, w/4 + w/8 (66 on 176), which
                    // confirm treats as quit.
                    if (subScreen == 4) {
                        pointerX = (screenWidth >> 2) + (screenWidth >> 3);
                    }
                    if (state != 0) {
                        // The reverse of the other side key: label 22 goes back to h/2 + 50, label
                        // 26 back to h/2 + 20, and the highlight returns to careerImage, so
                        // confirm now leads to screen 2.
                        if (phase == 2) {
                            this.rowYLow = (screenHeight >> 1) + 50;
                            rowYHigh = (screenHeight >> 1) + 20;
                            this.optionImgOffset = (screenWidth >> 2) + (screenWidth >> 4);
                            return;
                        } else if (phase == 3) {
                            this.menuRowA = (screenHeight >> 1) + (screenHeight >> 2);
                            this.menuRowB = (screenHeight >> 1) + (screenHeight >> 5);
                            return;
                        } else if (phase == 6) {
                            this.rowYLow = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 5);
                            rowYHigh = (screenHeight >> 1) + (screenHeight >> 5);
                            return;
                        } else if (phase == 5) {
                            // Requests one carousel step toward 0, wrapping from 0 to the far end.
                            this.swingDir = 2;
                            return;
                        } else {
                            return;
                        }
                    }
                    return;
                case -2:
                case '8':
                    // On the two-button screen, down selects the lower button (cursorY 116 on
                    // 208).
                    if (state == 10) {
                        cursorY = (screenHeight >> 1) + (screenHeight >> 4) - 1;
                        return;
                    }
                    // In the menu, down moves the highlight one row lower, wrapping from entry 4
                    // to entry 0.
                    if (state == 0) {
                        subScreen++;
                        if (subScreen > 4) {
                            subScreen = 0;
                            return;
                        }
                        return;
                    } else if (subScreen == 1) {
                        // In the sound panel, down selects the vibration row; up selects the music
                        // row again.
                        vibrationRowSelected = true;
                    }
                    if (phase == 0 && state != 10) {
                        // The first press moves the pointer 16 pixels to the second row. Later
                        // presses cycle the highlighted name: scrollOffset steps by h/16 and
                        // textIndex by 1, both wrapping together. On 208 the pairs run 0/0, 13/1,
                        // 26/2, 39/3 and back to 0/0, since 52 exceeds 39.
                        if (pointerY == (screenHeight >> 2) + (screenHeight >> 4) + (screenHeight >> 5) + 23) {
                            this.pointerY = (screenHeight >> 2) + (screenHeight >> 4) + (screenHeight >> 5) + 23 + 16;
                            return;
                        } else {
                            Resources.scrollOffset += screenHeight >> 4;
                            if (Resources.scrollOffset > 3 * (screenHeight >> 4)) {
                                Resources.scrollOffset = 0;
                            }
                            Resources.textIndex++;
                            if (Resources.textIndex > 3) {
                                Resources.textIndex = 0;
                                return;
                            }
                            return;
                        }
                    } else if (phase == 8) {
                        this.targetX = 25 * (screenHeight >> 5) + 6;
                        return;
                    } else if (phase == 6) {
                        // Selects the lower dialog option: the box moves to 131 on 208 and
                        // optionIndex 1 sizes it to the second text.
                        this.dialogY = (screenHeight >> 1) + (screenHeight >> 3) + 1;
                        this.optionIndex = 1;
                        return;
                    } else {
                        return;
                    }
                case -1:
                case '2':
                    // Selects the upper button (cursorY 90 on 208). There is no return here; the
                    // later tests skip this case because state is 10.
                    if (state == 10) {
                        cursorY = (screenHeight >> 1) - (screenHeight >> 4) - 1;
                    }
                    // Moves the menu highlight one row up, wrapping from entry 0 to entry 4.
                    if (state == 0) {
                        subScreen--;
                        if (subScreen < 0) {
                            subScreen = 4;
                            return;
                        }
                        return;
                    } else if (subScreen == 1) {
                        vibrationRowSelected = false;
                    }
                    if (phase == 0 && state != 10) {
                        // Moves the pointer back to the first row; the highlighted name and
                        // scrollOffset keep their values.
                        this.pointerY = (screenHeight >> 2) + (screenHeight >> 4) + (screenHeight >> 5) + 23;
                        return;
                    } else if (phase == 8) {
                        this.targetX = 23 * (screenHeight >> 5) + 8;
                        return;
                    } else if (phase == 6) {
                        // Selects the upper dialog option: the box returns to 79 on 208 and
                        // optionIndex 0 sizes it to the first text.
                        this.dialogY = (screenHeight >> 1) - (screenHeight >> 3) + 1;
                        this.optionIndex = 0;
                        return;
                    } else if (phase == 6) {
                        moveState = 2;
                        selectMode = 0;
                        return;
                    } else {
                        return;
                    }
                default:
                    return;
            }
        }
    }

    /**
     * Only name entry needs the per-frame update (its commit timer, fed the frame time); in every
     * other phase this does nothing.
     */
    public final void update(int keyState) {
        if (phase == 1) {
            this.nameEntry.tick(frameTime);
        }
    }

    /**
     * Empty: this class does all of its drawing in paint().
     */
    public final void render() {
    }

    /**
     * Draws one frame and advances the active animation. Most panels share one slide pattern.
     * While moveState is 2, panelOffset drops 5 per frame (wrapping from -95 to 0) and panelX
     * grows 10 per frame; on reaching screenWidth it is clamped and the panel's result is applied.
     * Otherwise panelOffset rises to 10 and panelX falls 10 per frame until clamped at w/4. On a
     * 176-wide screen, opening from 176 steps 166, …, 46, 36 and then snaps to 44.
     */
    public final void paint() {
        // The background is drawn first because every later call draws over it.
        graphics.drawImage(backgroundImage, 0, 0, 0);
        hud.draw();
        // Label 86 is drawn at the bottom right, except during name entry and on the two text
        // pages.
        if (state == 1 || state == 10) {
            if (phase != 1 && subScreen != 2 && subScreen != 3) {
                TextRenderer.drawText(86, (screenWidth - TextRenderer.textWidth(86)) - 2, screenHeight - 14);
            }
        } else if (state == 0) {
            TextRenderer.drawText(86, (screenWidth - TextRenderer.textWidth(86)) - 2, screenHeight - 14);
        }
        int i;
        hud.animate();
        switch (state) {
            case 0:
                // Five rows start at h/4 + h/16 and are h/8 apart: 65, 91, 117, 143 and 169 on
                // 208. transImage covers the row of subScreen, and labels 113 to 117 are centred
                // on x = w/16 + 50.
                for (i = 0; i < 5; i++) {
                    graphics.drawImage(startImage, screenWidth >> 4, (screenHeight >> 2) + (screenHeight >> 4) + (i * (screenHeight >> 3)), 0);
                }
                graphics.drawImage(transImage, screenWidth >> 4, (screenHeight >> 2) + (screenHeight >> 4) + (subScreen * (screenHeight >> 3)), 0);
                for (i = 0; i < 5; i++) {
                    TextRenderer.drawText(113 + i, ((screenWidth >> 4) + 50) - (TextRenderer.textWidth(113 + i) >> 1), ((screenHeight >> 2) + (screenHeight >> 4) + (i * (screenHeight >> 3))) + 2);
                }
                break;
            case 1:
                // Label 118 is drawn at the bottom left whenever a panel is open.
                TextRenderer.drawText(118, 6, screenHeight - 14);
                switch (subScreen) {
                    case 0:
                        hud.animate();
                        // While the two-button flag is set, entry 0 draws no panel.
                        if (!KrazeHud.stripsLoaded) {
                            switch (phase) {
                                case 0:
                                    // On screens taller than 210 the heading sits two pixels
                                    // higher.
                                    if (screenHeight > 210) {
                                        TextRenderer.drawText(19, this.panelOffset, (screenHeight >> 2) - 6);
                                    } else {
                                        TextRenderer.drawText(19, this.panelOffset, (screenHeight >> 2) - 4);
                                    }
                                    
                                    graphics.setColor(100, 0, 0);
                                    // The box's left edge is panelX + w/4 - 44 - w/32, so it moves
                                    // with the panel; at rest on 176 that is 44 + 44 - 44 - 5 =
                                    // 39, and the box is 99 wide.
                                    graphics.drawRect(this.panelX + (screenWidth >> 2) - 44 - (screenWidth >> 5), (screenHeight >> 2) + (screenHeight >> 4) + 3, 88 + (screenWidth >> 4), (screenHeight >> 1) + 2);
                                    TextRenderer.drawText(0, (this.panelX + (screenWidth >> 2) - 44 - (screenWidth >> 5)) + 2, (screenHeight >> 2) + (screenHeight >> 4) + 2);
                                    graphics.drawLine(this.panelX + (screenWidth >> 2) - 44 - (screenWidth >> 5), (screenHeight >> 2) + (screenHeight >> 4) + 18, (this.panelX + (screenWidth >> 2) - 44 - (screenWidth >> 5)) + TextRenderer.textWidth(0), (screenHeight >> 2) + (screenHeight >> 4) + 18);
                                    graphics.drawLine((this.panelX + (screenWidth >> 2) - 44 - (screenWidth >> 5)) + TextRenderer.textWidth(0), (screenHeight >> 2) + (screenHeight >> 4) + 18, ((this.panelX + (screenWidth >> 2) - 44 - (screenWidth >> 5)) + TextRenderer.textWidth(0)) + 8, (screenHeight >> 2) + (screenHeight >> 4) + 3);
                                    graphics.drawImage(this.barImage, this.panelX + (screenWidth >> 2) - 44, ((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5) + 18, 0);
                                    TextRenderer.drawText(1, (this.panelX + (screenWidth >> 2) - 44) + 10, (((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 16);
                                    graphics.setColor(6710886);
                                    graphics.fillRect(this.panelX + (screenWidth >> 2) - 44, ((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 18) + 16, 89, 11);
                                    TextRenderer.drawText(2, (this.panelX + (screenWidth >> 2) - 44) + 3, ((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 18) + 13);
                                    graphics.setColor(22341);
                                    // The highlight bar sits under the selected name at
                                    // scrollOffset and is as wide as that name plus 4.
                                    graphics.fillRect(this.panelX + (screenWidth >> 2) - 44, (((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 48) + Resources.scrollOffset), TextRenderer.textWidth(this.savedNames[Resources.textIndex], this.savedNames[Resources.textIndex].length) + 4, 9);
                                    graphics.fillRect(this.panelX + (screenWidth >> 2) + 39, (((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 18) + 27), 6, 5);
                                    graphics.fillRect(this.panelX + (screenWidth >> 2) + 39, (((((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 44) + (3 * (screenHeight >> 4))) + (screenHeight >> 5)) + 5), 6, 5);
                                    // The four names are h/16 apart, the same step scrollOffset
                                    // uses, so the highlight bar and the scroll thumb line up with
                                    // name textIndex.
                                    for (int i2 = 0; i2 < 4; i2++) {
                                        TextRenderer.drawText(this.savedNames[i2], (this.panelX + (screenWidth >> 2) - 44) + 2, (((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 44) + (i2 * (screenHeight >> 4))), this.savedNames[i2].length);
                                    }
                                    graphics.setColor(6710886);
                                    graphics.drawLine(this.panelX + (screenWidth >> 2) + 40, (((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 18) + 32), this.panelX + (screenWidth >> 2) + 40, (((((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 44) + (3 * (screenHeight >> 4))) + (screenHeight >> 5)) + 5));
                                    graphics.drawLine(this.panelX + (screenWidth >> 2) + 44, (((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 18) + 32), this.panelX + (screenWidth >> 2) + 44, (((((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 44) + (3 * (screenHeight >> 4))) + (screenHeight >> 5)) + 5));
                                    graphics.setColor(65520);
                                    graphics.fillRect(this.panelX + (screenWidth >> 2) + 39, (((((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 50) + Resources.scrollOffset), 5, 9);
                                    // The pointer's x follows panelX, so it slides with the list;
                                    // its y is pointerY, which the up and down keys set.
                                    graphics.drawImage(this.pointerImage, this.panelX + (screenWidth >> 2) + 5, this.pointerY, 0);
                                    if (moveState == 2) {
                                        if (this.panelOffset <= -95) {
                                            this.panelOffset = 0;
                                        } else {
                                            this.panelOffset -= 5;
                                        }
                                        if (this.panelX >= screenWidth) {
                                            this.panelX = screenWidth;
                                            // backPressed is tested before the pointer position,
                                            // so a back press always wins over the row.
                                            if (backPressed) {
                                                state = 10;
                                                KrazeHud.stripsLoaded = false;
                                                backPressed = false;
                                            } else if (this.pointerY == (((screenHeight >> 2) + (screenHeight >> 4)) + (screenHeight >> 5)) + 23) {
                                                // The list position resets to its first name, so
                                                // phase 2 after name entry shows the new name stored
                                                // at index 0.
                                                Resources.scrollOffset = 0;
                                                Resources.textIndex = 0;
                                                this.nameEntry = new MultiTapInput();
                                                phase = 1;
                                            } else if (this.pointerX == (screenWidth >> 2) - 13) {
                                                phase = 2;
                                                this.rowYLow = (screenHeight >> 1) + 50;
                                                rowYHigh = (screenHeight >> 1) + 20;
                                            }
                                            // moveState returns to 0 with panelX at screenWidth,
                                            // so the next phase's panel slides in from the right
                                            // edge.
                                            moveState = 0;
                                            return;
                                        }
                                        this.panelX += 10;
                                        return;
                                    }
                                    if (this.panelOffset >= 10) {
                                        this.panelOffset = 10;
                                    } else {
                                        this.panelOffset += 5;
                                    }
                                    if (this.panelX <= screenWidth >> 2) {
                                        this.panelX = screenWidth >> 2;
                                        return;
                                    } else {
                                        this.panelX -= 10;
                                        return;
                                    }
                                case 1:
                                    // The name box and its frames are drawn at fixed positions;
                                    // panelX keeps animating but is not used for drawing here.
                                    this.nameEntry.render((screenWidth >> 2) + 2, (screenHeight >> 1) - ((screenHeight >> 4) - 17));
                                    if (screenHeight > 210) {
                                        TextRenderer.drawText(20, this.panelOffset, (screenHeight >> 2) - 6);
                                    } else {
                                        TextRenderer.drawText(20, this.panelOffset, (screenHeight >> 2) - 4);
                                    }
                                    graphics.setColor(0, 255, 255);
                                    graphics.drawRect((screenWidth >> 3) + 14, (screenHeight >> 1) - (screenHeight >> 4), screenWidth - ((screenWidth >> 3) + (screenWidth >> 2)), (screenHeight >> 3) + 10);
                                    TextRenderer.drawText(23, (screenWidth >> 3) + 16, (screenHeight >> 1) - ((screenHeight >> 4) + 3));
                                    graphics.drawLine((screenWidth >> 3) + 14, (screenHeight >> 1) - ((screenHeight >> 4) - 13), ((screenWidth >> 3) + 14) + TextRenderer.textWidth(23), (screenHeight >> 1) - ((screenHeight >> 4) - 13));
                                    graphics.drawLine(((screenWidth >> 3) + 14) + TextRenderer.textWidth(23), (screenHeight >> 1) - ((screenHeight >> 4) - 13), ((screenWidth >> 3) + 19) + TextRenderer.textWidth(23), (screenHeight >> 1) - (screenHeight >> 4));
                                    graphics.setColor(6710886);
                                    graphics.drawRect(screenWidth >> 2, (screenHeight >> 1) - ((screenHeight >> 4) - 17), screenWidth >> 1, (screenHeight >> 4) + 2);
                                    graphics.drawImage(this.loadImage, (screenWidth >> 1) - 21, ((screenHeight >> 1) + (screenHeight >> 3)) + 1, 0);
                                    TextRenderer.drawText(6, (screenWidth >> 1) - 9, ((screenHeight >> 1) + (screenHeight >> 3)) - 2);
                                    TextRenderer.drawText(92, (screenWidth - TextRenderer.textWidth(92)) - 5, screenHeight - 14);
                                    if (moveState == 2) {
                                        if (this.panelOffset <= -95) {
                                            this.panelOffset = 0;
                                        } else {
                                            this.panelOffset -= 5;
                                        }
                                        // Leaving name entry by slide-out also goes to phase 2.
                                        if (this.panelX >= screenWidth) {
                                            this.panelX = screenWidth;
                                            phase = 2;
                                            moveState = 0;
                                            return;
                                        }
                                        this.panelX += 10;
                                        return;
                                    }
                                    if (this.panelOffset >= 10) {
                                        this.panelOffset = 10;
                                    } else {
                                        this.panelOffset += 5;
                                    }
                                    if (this.panelX <= screenWidth >> 2) {
                                        this.panelX = screenWidth >> 2;
                                        return;
                                    } else {
                                        this.panelX -= 10;
                                        return;
                                    }
                                case 2:
                                    if (screenHeight > 210) {
                                        TextRenderer.drawText(21, this.panelOffset, (screenHeight >> 2) - 6);
                                    } else {
                                        TextRenderer.drawText(21, this.panelOffset, (screenHeight >> 2) - 4);
                                    }
                                    graphics.setColor(0, 255, 255);
                                    graphics.drawRect(this.panelX + (screenWidth >> 5), (screenHeight >> 2) + (screenHeight >> 4) + 8, (screenWidth >> 1) + (screenWidth >> 3) + 15, screenHeight >> 3);
                                    TextRenderer.drawText(24, (this.panelX + (screenWidth >> 5)) + 1, ((screenHeight >> 2) + (screenHeight >> 4)) + 5);
                                    graphics.drawLine(this.panelX + (screenWidth >> 5), ((screenHeight >> 2) + (screenHeight >> 4)) + 19, (this.panelX + TextRenderer.textWidth(24)) + 8, ((screenHeight >> 2) + (screenHeight >> 4)) + 19);
                                    graphics.drawLine((this.panelX + TextRenderer.textWidth(24)) + 8, ((screenHeight >> 2) + (screenHeight >> 4)) + 19, (this.panelX + TextRenderer.textWidth(24)) + 17, ((screenHeight >> 2) + (screenHeight >> 4)) + 8);
                                    TextRenderer.drawText(5, (this.panelX + (screenWidth >> 5)) + 1, ((screenHeight >> 2) + (screenHeight >> 3)) + 4);
                                    graphics.setColor(6710886);
                                    graphics.drawRect(((this.panelX + (screenWidth >> 5)) + TextRenderer.textWidth(5)) + 2, ((screenHeight >> 2) + (screenHeight >> 3)) + 7, ((screenWidth >> 2) - (screenWidth >> 6)) + 2, 11);
                                    TextRenderer.drawText(this.savedNames[Resources.textIndex], ((this.panelX + (screenWidth >> 5)) + TextRenderer.textWidth(5)) + 4, ((screenHeight >> 2) + (screenHeight >> 3)) + 4, this.savedNames[Resources.textIndex].length);
                                    // optionImage sits at panelX - 5 and careerImage at panelX +
                                    // w/4 + w/16; optionTrans is drawn over whichever one
                                    // optionImgOffset selects.
                                    graphics.drawImage(this.optionImage, this.panelX - 5, (screenHeight >> 1) + (screenHeight >> 5), 0);
                                    graphics.drawImage(this.careerImage, (this.panelX + (screenWidth >> 2)) + (screenWidth >> 4), (screenHeight >> 1) + (screenHeight >> 5), 0);
                                    graphics.drawImage(this.optionTrans, this.panelX + this.optionImgOffset, (screenHeight >> 1) + (screenHeight >> 5), 0);
                                    // Labels 22 and 26 take their y from rowYLow and rowYHigh, so
                                    // the side keys move them along with the highlight.
                                    TextRenderer.drawText(22, (this.panelX - (screenWidth >> 4)) - 15, this.rowYLow);
                                    TextRenderer.drawText(26, (this.panelX + (screenWidth >> 2)) + (screenWidth >> 5), rowYHigh);
                                    if (moveState == 2) {
                                        if (this.panelOffset <= -95) {
                                            this.panelOffset = 0;
                                        } else {
                                            this.panelOffset -= 5;
                                        }
                                        if (this.panelX >= screenWidth) {
                                            this.panelX = screenWidth;
                                            // Forward: rowYHigh at or below h/2 + 20 (124 on 208)
                                            // opens screen 2, and at or below h/2 + 50 (154) goes
                                            // to the carousel. Back returns to phase 0, whose list
                                            // then slides in again from the right.
                                            if (selectMode == 0) {
                                                if (rowYHigh <= (screenHeight >> 1) + 20) {
                                                    GameView.setScreen(2);
                                                } else if (rowYHigh <= (screenHeight >> 1) + 50) {
                                                    phase = 5;
                                                }
                                            } else {
                                                phase = 0;
                                            }
                                            moveState = 0;
                                            return;
                                        }
                                        this.panelX += 10;
                                        return;
                                    }
                                    if (this.panelOffset >= 10) {
                                        this.panelOffset = 10;
                                    } else {
                                        this.panelOffset += 5;
                                    }
                                    if (this.panelX <= screenWidth >> 2) {
                                        this.panelX = screenWidth >> 2;
                                        return;
                                    } else {
                                        this.panelX -= 10;
                                        return;
                                    }
                                case 3:
                                case 4:
                                    return;
                                case 5:
                                    if (screenHeight > 210) {
                                        TextRenderer.drawText(26, this.panelOffset, (screenHeight >> 2) - 6);
                                    } else {
                                        TextRenderer.drawText(26, this.panelOffset, (screenHeight >> 2) - 4);
                                    }
                                    graphics.setColor(0, 255, 255);
                                    graphics.drawRect(this.panelX - ((screenWidth >> 2) - 5), ((screenHeight >> 2) + (screenHeight >> 3)) - 10, (screenWidth >> 1) + (screenWidth >> 2) + 3, (screenHeight >> 3) + 8);
                                    TextRenderer.drawText(24, this.panelX - ((screenWidth >> 2) - 7), ((screenHeight >> 2) + (screenHeight >> 3)) - 11);
                                    graphics.drawLine(this.panelX - ((screenWidth >> 2) - 5), ((screenHeight >> 2) + (screenHeight >> 3)) + 3, (this.panelX + TextRenderer.textWidth(24)) - (screenWidth >> 3), ((screenHeight >> 2) + (screenHeight >> 3)) + 3);
                                    graphics.drawLine((this.panelX + TextRenderer.textWidth(24)) - (screenWidth >> 3), ((screenHeight >> 2) + (screenHeight >> 3)) + 3, ((this.panelX + 10) + TextRenderer.textWidth(24)) - (screenWidth >> 3), ((screenHeight >> 2) + (screenHeight >> 3)) - 10);
                                    TextRenderer.drawText(5, this.panelX - ((screenWidth >> 2) - 7), ((screenHeight >> 2) + (screenHeight >> 3)) + 5);
                                    graphics.setColor(6710886);
                                    graphics.drawRect(this.panelX + 38, (screenHeight >> 1) - ((screenHeight >> 3) - 4), (screenWidth >> 2) + (screenWidth >> 4), 15);
                                    TextRenderer.drawText(this.savedNames[Resources.textIndex], this.panelX + 41, (screenHeight >> 1) - ((screenHeight >> 3) - 3), this.savedNames[Resources.textIndex].length);
                                    // The right arrow is the same image drawn through drawRegion
                                    // with transform 2, a mirror.
                                    graphics.drawImage(this.arrowImage, ((screenWidth >> 1) - (screenWidth >> 3)) - 7, ((screenHeight >> 1) + (screenHeight >> 3)) + 7, 0);
                                    graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 2, (screenWidth >> 1) + ((screenWidth >> 3) + 4), ((screenHeight >> 1) + (screenHeight >> 3)) + 7, 0);
                                    // arrows shift outward for part of each blink cycle
                                    if (this.blinkCounter >= 8) {
                                        graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 3, ((screenWidth >> 1) + (screenWidth >> 3)) + (screenWidth >> 6), ((screenHeight >> 1) + (screenHeight >> 3)) + 7, 0);
                                        graphics.drawImage(this.arrowImage, ((screenWidth >> 1) - (screenWidth >> 3)) - 9, ((screenHeight >> 1) + (screenHeight >> 3)) + 7, 0);
                                    }
                                    // The counter runs 12, 11, …, 0 and then restarts at 12, so
                                    // the shifted arrows appear in 5 of every 13 frames (counts 12
                                    // to 8).
                                    if (this.blinkCounter <= 0) {
                                        i = 12;
                                    } else {
                                        this.blinkCounter--;
                                        i = this.blinkCounter;
                                    }
                                    this.blinkCounter = i;
                                    // The four track images are about w/4 + w/16 apart (55 on
                                    // 176), the same as one swingOffset step, so each step brings
                                    // the next image to where the previous one was.
                                    graphics.drawImage(this.mudImage, (((screenWidth >> 1) + this.swingOffset) - ((screenWidth >> 4) + 2)), ((screenHeight >> 1) + (screenHeight >> 3)) + 2, 0);
                                    graphics.drawImage(this.rallyImage, (((screenWidth >> 1) + this.swingOffset) + ((screenWidth >> 2) - 2)), ((screenHeight >> 1) + (screenHeight >> 3)) + 2, 0);
                                    graphics.drawImage(this.f1Image, (((screenWidth >> 1) + this.swingOffset) + (((screenWidth >> 1) + (screenWidth >> 4)) - 3)), ((screenHeight >> 1) + (screenHeight >> 3)) + 2, 0);
                                    graphics.drawImage(this.streetImage, (((screenWidth >> 1) + this.swingOffset) + (screenWidth - (screenWidth >> 3))), ((screenHeight >> 1) + (screenHeight >> 3)) + 2, 0);
                                    TextRenderer.drawText(40, (((screenWidth >> 1) + this.swingOffset) - ((screenWidth >> 4) - 2)), ((screenHeight >> 1) + (screenHeight >> 2)) - 3);
                                    TextRenderer.drawText(41, (((screenWidth >> 1) + this.swingOffset) + ((screenWidth >> 2) - 10)), ((screenHeight >> 1) + (screenHeight >> 2)) - 3);
                                    TextRenderer.drawText(42, (((screenWidth >> 1) + this.swingOffset) + (((screenWidth >> 1) + (screenWidth >> 4)) + 10)), ((screenHeight >> 1) + (screenHeight >> 2)) - 3);
                                    TextRenderer.drawText(43, (((screenWidth >> 1) + this.swingOffset) + (screenWidth - ((screenWidth >> 3) + 3))), ((screenHeight >> 1) + (screenHeight >> 2)) - 3);
                                    // step the track carousel one slot, wrapping at either end
                                    if (this.swingDir == 1) {
                                        // On 176 the step is 55 and the far end is -(176 - 11) =
                                        // -165, so swingOffset takes the values 0, -55, -110 and
                                        // -165; a step past either end wraps to the other.
                                        if (this.swingOffset > -(screenWidth - (screenWidth >> 4))) {
                                            this.swingOffset -= (screenWidth >> 2) + (screenWidth >> 4);
                                            this.swingDir = 0;
                                        } else if (this.swingOffset == -(screenWidth - (screenWidth >> 4))) {
                                            this.swingOffset = 0;
                                            this.swingDir = 0;
                                        }
                                    } else if (this.swingDir == 2) {
                                        if (this.swingOffset < 0) {
                                            this.swingOffset += (screenWidth >> 2) + (screenWidth >> 4);
                                            this.swingDir = 0;
                                        } else if (this.swingOffset == 0) {
                                            this.swingOffset = -(screenWidth - (screenWidth >> 4));
                                            this.swingDir = 0;
                                        }
                                    }
                                    if (moveState == 2) {
                                        if (this.panelOffset <= -95) {
                                            this.panelOffset = 0;
                                        } else {
                                            this.panelOffset -= 5;
                                        }
                                        if (this.panelX >= screenWidth) {
                                            this.panelX = screenWidth;
                                            moveState = 0;
                                            // Forward keeps swingOffset for phase 6 and sets
                                            // rowYHigh to h/2 + h/32 so that phase 6's confirm
                                            // skips the mode tests. Back resets the carousel to
                                            // its first slot and returns to phase 2.
                                            if (selectMode == 0) {
                                                this.rowYLow = (screenHeight >> 1) + (screenHeight >> 2) + (screenHeight >> 5);
                                                rowYHigh = (screenHeight >> 1) + (screenHeight >> 5);
                                                phase = 6;
                                                return;
                                            }
                                            this.swingOffset = 0;
                                            phase = 2;
                                            return;
                                        }
                                        this.panelX += 10;
                                        return;
                                    }
                                    if (this.panelOffset >= 10) {
                                        this.panelOffset = 10;
                                    } else {
                                        this.panelOffset += 5;
                                    }
                                    if (this.panelX <= screenWidth >> 2) {
                                        this.panelX = screenWidth >> 2;
                                        return;
                                    } else {
                                        this.panelX -= 10;
                                        return;
                                    }
                                case 6:
                                    // heading text follows the selected carousel slot
                                    if (this.swingOffset == 0) {
                                        trackCategory = 67;
                                    } else if (this.swingOffset == -((screenWidth >> 2) + (screenWidth >> 4))) {
                                        trackCategory = 68;
                                    } else if (this.swingOffset == -((screenWidth >> 1) + (screenWidth >> 3))) {
                                        trackCategory = 69;
                                    } else if (this.swingOffset == -(screenWidth - (screenWidth >> 4))) {
                                        trackCategory = 70;
                                    }
                                    if (screenHeight > 210) {
                                        TextRenderer.drawText(trackCategory, this.panelOffset, (screenHeight >> 2) - 6);
                                    } else {
                                        TextRenderer.drawText(trackCategory, this.panelOffset, (screenHeight >> 2) - 4);
                                    }
                                    // Each track type has its own pair of option texts. The
                                    // rounded box is sized from the first id plus optionIndex, so
                                    // it fits the selected text, and it sits one pixel below that
                                    // text's row (78 or 130 on 208).
                                    if (trackCategory == 67) {
                                        graphics.setColor(16777215);
                                        graphics.drawRoundRect((this.panelX + (screenWidth >> 3)), this.dialogY, TextRenderer.textWidth(28 + this.optionIndex) + 2, 14, 10, 10);
                                        TextRenderer.drawText(28, (this.panelX + (screenWidth >> 3)) + 2, (screenHeight >> 1) - (screenHeight >> 3));
                                        TextRenderer.drawText(29, (this.panelX + (screenWidth >> 3)) + 2, (screenHeight >> 1) + (screenHeight >> 3));
                                    } else if (trackCategory == 68) {
                                        graphics.setColor(16777215);
                                        graphics.drawRoundRect((this.panelX + (screenWidth >> 3)), this.dialogY, TextRenderer.textWidth(71 + this.optionIndex) + 2, 14, 10, 10);
                                        TextRenderer.drawText(71, (this.panelX + (screenWidth >> 3)) + 2, (screenHeight >> 1) - (screenHeight >> 3));
                                        TextRenderer.drawText(72, (this.panelX + (screenWidth >> 3)) + 2, (screenHeight >> 1) + (screenHeight >> 3));
                                    } else if (trackCategory == 69) {
                                        graphics.setColor(16777215);
                                        graphics.drawRoundRect((this.panelX + (screenWidth >> 3)), this.dialogY, TextRenderer.textWidth(73 + this.optionIndex) + 2, 14, 10, 10);
                                        TextRenderer.drawText(73, (this.panelX + (screenWidth >> 3)) + 2, (screenHeight >> 1) - (screenHeight >> 3));
                                        TextRenderer.drawText(74, (this.panelX + (screenWidth >> 3)) + 2, (screenHeight >> 1) + (screenHeight >> 3));
                                    } else if (trackCategory == 70) {
                                        graphics.setColor(16777215);
                                        graphics.drawRoundRect((this.panelX + (screenWidth >> 3)) - 1, this.dialogY, TextRenderer.textWidth(75 + this.optionIndex) + 2, 14, 10, 10);
                                        TextRenderer.drawText(75, (this.panelX + (screenWidth >> 3)) + 1, (screenHeight >> 1) - (screenHeight >> 3));
                                        TextRenderer.drawText(76, (this.panelX + (screenWidth >> 3)) + 1, (screenHeight >> 1) + (screenHeight >> 3));
                                    }
                                    // Transforms 5 and 6 rotate the arrow 90 and 270 degrees into
                                    // the vertical arrows beside the dialog.
                                    graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 5, 4, screenHeight >> 1, 0);
                                    graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 6, 4, ((screenHeight >> 1) + (screenHeight >> 5)) + 12, 0);
                                    // This panel's heading leaves twice as fast: 10 per frame,
                                    // wrapping at -145.
                                    if (moveState == 2) {
                                        if (this.panelOffset <= -145) {
                                            this.panelOffset = 0;
                                        } else {
                                            this.panelOffset -= 10;
                                        }
                                        if (this.panelX >= screenWidth) {
                                            this.panelX = screenWidth;
                                            moveState = 0;
                                            // Forward: firstTrack records whether the upper option
                                            // was chosen, then car selection opens in mode 7.
                                            // Back: the dialog resets to its upper option and the
                                            // carousel returns.
                                            if (!backPressed) {
                                                if (this.dialogY == (screenHeight >> 1) - (screenHeight >> 3) + 1) {
                                                    firstTrack = true;
                                                } else {
                                                    firstTrack = false;
                                                }
                                                CarSelectScreen.mode = 7;
                                                GameView.setScreen(4);
                                                return;
                                            }
                                            backPressed = false;
                                            this.dialogY = (screenHeight >> 1) - (screenHeight >> 3) + 1;
                                            this.optionIndex = 0;
                                            phase = 5;
                                            return;
                                        }
                                        this.panelX += 10;
                                        return;
                                    }
                                    if (this.panelOffset >= 10) {
                                        this.panelOffset = 10;
                                    } else {
                                        this.panelOffset += 5;
                                    }
                                    if (this.panelX <= screenWidth >> 2) {
                                        this.panelX = screenWidth >> 2;
                                        return;
                                    } else {
                                        this.panelX -= 10;
                                        return;
                                    }
                                default:
                                    return;
                            }
                        }
                        return;
                    case 1:
                        graphics.setColor(16777215);
                        // The rounded highlight frames the selected row's label: 56 for music, 57
                        // for vibration.
                        if (!this.vibrationRowSelected) {
                            graphics.drawRoundRect(this.panelX + (screenWidth >> 5), (screenHeight >> 1) + 1, TextRenderer.textWidth(56) + 2, 14, 10, 10);
                        } else {
                            graphics.drawRoundRect(this.panelX, ((screenHeight >> 1) + (screenHeight >> 3)) - ((screenHeight >> 5) + 3) + 1, TextRenderer.textWidth(57) + 2, 14, 10, 10);
                        }
                        if (screenHeight > 210) {
                            TextRenderer.drawText(16, this.panelOffset, (screenHeight >> 2) - 6);
                        } else {
                            TextRenderer.drawText(16, this.panelOffset, (screenHeight >> 2) - 4);
                        }
                        TextRenderer.drawText(56, this.panelX + (screenWidth >> 5), screenHeight >> 1);
                        TextRenderer.drawText(57, this.panelX, ((screenHeight >> 1) + (screenHeight >> 3)) - ((screenHeight >> 5) + 3));
                        // Both rows use the same two value texts: 58 when music is not set to off
                        // or vibration is on, and 59 otherwise.
                        if (!this.vibrationRowSelected) {
                            if (!TitleScreen.musicOffChosen) {
                                TextRenderer.drawText(58, this.panelX + (screenWidth >> 1), screenHeight >> 1);
                            } else {
                                TextRenderer.drawText(59, this.panelX + (screenWidth >> 1), screenHeight >> 1);
                            }
                            graphics.drawImage(this.arrowImage, (this.panelX + (screenWidth >> 1)) - (screenWidth >> 4), (screenHeight >> 1) + 3, 0);
                            graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 2, (this.panelX + (screenWidth >> 1)) + (screenWidth >> 3), (screenHeight >> 1) + 3, 0);
                        } else {
                            if (!this.vibrationOnChosen) {
                                TextRenderer.drawText(59, this.panelX + (screenWidth >> 1), ((screenHeight >> 1) + (screenHeight >> 3)) - ((screenHeight >> 5) + 3));
                            } else {
                                TextRenderer.drawText(58, this.panelX + (screenWidth >> 1), ((screenHeight >> 1) + (screenHeight >> 3)) - ((screenHeight >> 5) + 3));
                            }
                            graphics.drawImage(this.arrowImage, (this.panelX + (screenWidth >> 1)) - (screenWidth >> 4), (((screenHeight >> 1) + (screenHeight >> 3)) - ((screenHeight >> 5) + 3)) + 3, 0);
                            graphics.drawRegion(this.arrowImage, 0, 0, 12, 11, 2, (this.panelX + (screenWidth >> 1)) + (screenWidth >> 3), (((screenHeight >> 1) + (screenHeight >> 3)) - ((screenHeight >> 5) + 3)) + 3, 0);
                        }
                        if (moveState == 2) {
                            if (this.panelOffset <= -95) {
                                this.panelOffset = 0;
                            } else {
                                this.panelOffset -= 5;
                            }
                            if (this.panelX >= screenWidth) {
                                // On leaving the sound panel, TitleScreen.musicOffChosen is set to
                                // match current playback, so the next flip in this panel offers
                                // the other choice and the confirm key acts. If musicPlaying
                                // and MidiPlayer.musicOn disagree, it is left unchanged.
                                if (!TitleScreen.musicPlaying && !MidiPlayer.musicOn) {
                                    TitleScreen.musicOffChosen = true;
                                } else if (TitleScreen.musicPlaying & MidiPlayer.musicOn) {
                                    TitleScreen.musicOffChosen = false;
                                }
                                // The vibration row is deselected so the panel reopens on the
                                // music row.
                                this.vibrationRowSelected = false;
                                this.panelX = screenWidth;
                                // The sound panel returns to the menu rather than to another
                                // panel.
                                state = 0;
                                moveState = 0;
                                return;
                            }
                            this.panelX += 10;
                            return;
                        }
                        if (this.panelOffset >= 10) {
                            this.panelOffset = 10;
                        } else {
                            this.panelOffset += 5;
                        }
                        if (this.panelX <= screenWidth >> 2) {
                            this.panelX = screenWidth >> 2;
                            return;
                        } else {
                            this.panelX -= 10;
                            return;
                        }
                    case 2:
                        // The text pages are static: a heading at x 10 and a text block, with no
                        // slide; back closes them at once.
                        if (screenHeight > 210) {
                            TextRenderer.drawText(89, 10, (screenHeight >> 2) - 6);
                        } else {
                            TextRenderer.drawText(89, 10, (screenHeight >> 2) - 4);
                        }
                        TextRenderer.drawTextBlock(87, 0, (screenHeight >> 2) + (screenHeight >> 4));
                        return;
                    case 3:
                        if (screenHeight > 210) {
                            TextRenderer.drawText(90, 10, (screenHeight >> 2) - 6);
                        } else {
                            TextRenderer.drawText(90, 10, (screenHeight >> 2) - 4);
                        }
                        TextRenderer.drawTextBlock(88, 25, (screenHeight >> 2) + (screenHeight >> 4));
                        return;
                    case 4:
                        graphics.setColor(16777215);
                        if (screenHeight > 210) {
                            TextRenderer.drawText(91, 10, (screenHeight >> 2) - 6);
                        } else {
                            TextRenderer.drawText(91, 10, (screenHeight >> 2) - 4);
                        }
                        // The two halves close in from opposite edges: panelOffset drives the left
                        // text and line, and panelX drives the right ones.
                        graphics.drawLine(0, (screenHeight >> 1) - (screenHeight >> 4), this.panelOffset + 60, (screenHeight >> 1) - (screenHeight >> 4));
                        graphics.drawLine(screenWidth, (screenHeight >> 1) - (screenHeight >> 4), this.panelX + 60, (screenHeight >> 1) - (screenHeight >> 4));
                        // The label positions are tuned separately for narrow, middle and wide
                        // screens.
                        if (screenWidth > 200 && screenWidth < 300) {
                            TextRenderer.drawText(36, this.panelOffset - ((screenWidth >> 3) - 5), screenHeight >> 1);
                            TextRenderer.drawText(39, this.panelX + ((screenWidth >> 2) + (screenWidth >> 5) + 5), screenHeight >> 1);
                        } else if (screenWidth < 200) {
                            TextRenderer.drawText(36, this.panelOffset - ((screenWidth >> 2) - (screenWidth >> 5) + 2), screenHeight >> 1);
                            TextRenderer.drawText(39, this.panelX + ((screenWidth >> 2) + (screenWidth >> 4) - 2), screenHeight >> 1);
                        } else if (screenWidth > 300) {
                            TextRenderer.drawText(36, this.panelOffset - (screenWidth >> 4) + 1, screenHeight >> 1);
                            TextRenderer.drawText(39, this.panelX + (screenWidth >> 2) - 1, screenHeight >> 1);
                        }
                        graphics.drawImage(this.loadImage, this.panelOffset - ((screenWidth >> 5) + 3), (screenHeight >> 1) + (screenHeight >> 4) + 5, 0);
                        graphics.drawImage(this.loadImage, this.panelX + ((screenWidth >> 2) + (screenWidth >> 4) + 5), (screenHeight >> 1) + (screenHeight >> 4) + 5, 0);
                        TextRenderer.drawText(17, this.panelOffset - 2, (screenHeight >> 1) + (screenHeight >> 4) + 1);
                        TextRenderer.drawText(18, this.panelX + ((screenWidth >> 2) + (screenWidth >> 3) + 5), (screenHeight >> 1) + (screenHeight >> 4) + 1);
                        graphics.drawLine(0, (screenHeight >> 1) + (screenHeight >> 2) - (screenHeight >> 4), this.panelOffset + 60, (screenHeight >> 1) + (screenHeight >> 2) - (screenHeight >> 4));
                        graphics.drawLine(screenWidth, (screenHeight >> 1) + (screenHeight >> 2) - (screenHeight >> 4), this.panelX + 60, (screenHeight >> 1) + (screenHeight >> 2) - (screenHeight >> 4));
                        // On screens 300 or wider the pointer is drawn 20 pixels further left than
                        // pointerX.
                        if (screenWidth < 300) {
                            graphics.drawImage(this.pointerImage, this.pointerX, (screenHeight >> 1) + (screenHeight >> 4) + 10, 0);
                        } else {
                            graphics.drawImage(this.pointerImage, this.pointerX - 20, (screenHeight >> 1) + (screenHeight >> 4) + 10, 0);
                        }
                        // Opening: panelOffset climbs 10 per frame to w/4 and panelX falls 20 per
                        // frame to w/4. On 176 that gives 0, 10, …, 50, then 44, and 176, 156, …,
                        // 36, then 44.
                        if (moveState == 0) {
                            if (this.panelOffset >= screenWidth >> 2) {
                                this.panelOffset = screenWidth >> 2;
                            } else {
                                this.panelOffset += 10;
                            }
                            if (this.panelX <= screenWidth >> 2) {
                                this.panelX = screenWidth >> 2;
                                return;
                            }
                            this.panelX -= 20;
                            return;
                        }
                        // Closing runs for any nonzero moveState and ends by returning to the menu
                        // once panelOffset reaches -30. After a cancel, which sets panelOffset to
                        // 0, that takes four frames: -10, -20, -30, then the reset.
                        if (this.panelOffset <= -30) {
                            this.panelOffset = 0;
                            state = 0;
                        } else {
                            this.panelOffset -= 10;
                        }
                        if (this.panelX >= screenWidth) {
                            this.panelX = screenWidth;
                            return;
                        }
                        this.panelX += 10;
                        return;
                    default:
                        return;
                }
            case 10:
                TextRenderer.drawText(118, 6, screenHeight - 14);
                if (screenHeight > 210) {
                    TextRenderer.drawText(113, 10, (screenHeight >> 2) - 6);
                } else {
                    TextRenderer.drawText(113, 10, (screenHeight >> 2) - 4);
                }
                // Each button is a 60x21 region of startImage drawn once plain and once mirrored
                // 60 pixels to the right, making one 120-wide button. The rows are at h/2 - h/16
                // and h/2 + h/16 (91 and 117 on 208).
                graphics.drawRegion(startImage, 0, 0, 60, 21, 0, ((screenWidth >> 1) - (TextRenderer.textWidth(103) >> 1)) - 10, (screenHeight >> 1) - (screenHeight >> 4), 0);
                graphics.drawRegion(startImage, 0, 0, 60, 21, 2, (((screenWidth >> 1) - (TextRenderer.textWidth(103) >> 1)) - 10) + 60, (screenHeight >> 1) - (screenHeight >> 4), 0);
                graphics.drawRegion(startImage, 0, 0, 60, 21, 0, ((screenWidth >> 1) - (TextRenderer.textWidth(103) >> 1)) - 10, (screenHeight >> 1) + (screenHeight >> 4), 0);
                graphics.drawRegion(startImage, 0, 0, 60, 21, 2, (((screenWidth >> 1) - (TextRenderer.textWidth(103) >> 1)) - 10) + 60, (screenHeight >> 1) + (screenHeight >> 4), 0);
                // The highlight follows cursorY, which handleKey() sets to one of the two button
                // rows minus 1.
                graphics.drawRegion(transImage, 0, 0, 60, 21, 0, ((screenWidth >> 1) - (TextRenderer.textWidth(103) >> 1)) - 10, cursorY, 0);
                graphics.drawRegion(transImage, 0, 0, 60, 21, 2, (((screenWidth >> 1) - (TextRenderer.textWidth(103) >> 1)) - 10) + 60, cursorY, 0);
                TextRenderer.drawText(103, (screenWidth >> 1) - (TextRenderer.textWidth(103) >> 1), (screenHeight >> 1) - (screenHeight >> 4));
                TextRenderer.drawText(102, (screenWidth >> 1) - (TextRenderer.textWidth(102) >> 1), (screenHeight >> 1) + (screenHeight >> 4));
                return;
            default:
                return;
        }
    }

    /**
     * Drops the per-instance images. backgroundImage is static and stays loaded, so the next
     * constructor skips loading it.
     */
    public final void dispose() {
        this.startImage = null;
        this.optionImage = null;
        this.careerImage = null;
        this.barImage = null;
        this.loadImage = null;
        this.mudImage = null;
        this.rallyImage = null;
        this.f1Image = null;
        this.streetImage = null;
        this.optionTrans = null;
        this.pointerImage = null;
        this.arrowImage = null;
    }
}
