import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Framework class for implementing menu navigation using a pointer(touchscreen)
 * interface
 */
public class MenuCanvas extends Canvas implements Runnable {

    /** Array mapping selector indexes to gobal key codes. */
    private int[] keyCodes;
    /** region of the fire action*/
    private int[] fireRegion;
    /** region of the left softkey*/
    private int[] leftSoftRegion;
    /** region of the right softkey*/
    private int[] rightSoftRegion;
    /** center soft region */
    private int[] centerRegion;
    /** region being the menus*/
    private Vector menus;
    /** dpad(left, right, ...) regions*/
    private int[][] dpadRegions;
    /** holds the action cheats regions*/
    private Vector cheats;

    /**
     * Pointer pressed point.
     * 
     * <pre>
     * [0] - X
     * [1] - Y
     * [2] - simulated key code
     * </pre>
     */
    private int[] pressedPoint = { -1, -1, Integer.MAX_VALUE };
    /**
     * Pointer released point.
     * <pre>
     * [0] - X
     * [1] - Y
     * [2] - simulated key code
     * </pre>
     */
    private int[] releasedPoint = { -1, -1, Integer.MAX_VALUE };
    /** Flag to check if the keySet has been loaded. */
    public boolean keysLoaded;
    /** Minimum item width. */
    
    private int minItemWidth = 15;
    /** Minimum item height. */
    private int minItemHeight = 15;
    /** Minimum horizontal distance required for menu navigation. */
    public int horizontalThreshold = 7;
    /** Minimum vertical distance required for menu navigation. */
    private int verticalThreshold = 9;

    /** Last known pointer X coordinate. */
    private int lastPointerX = -1;

    /** Last known pointer Y coordinate. */
    private int lastPointerY = -1;

    /** Current simulated key */
    private int currentKey = Integer.MAX_VALUE;
    /** Set when a menu item has been pressed */
    public boolean menuPressed = false;
    /** Set when a menu item has been released */
    public boolean menuReleased = false;
    
    /** When set, the center region fires only on pointer release. */
    public static boolean verboseMode = false;

    public MenuCanvas() {
        // Looks up the small system font; the result is not kept.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    public void run () {
    }

    public void paint(Graphics g) {
    }

    /**
     * Initialize the key - code mappings.
     */
    public final void initKeyCodes() {
        // Indexes 0 to 9 hold the digit character codes. handlePointer uses 10 and 11 for the left
        // and right softkey regions and 5 for the center region.
        keyCodes = new int[12];
        // Map numbers
        keyCodes[ 0] = '0';
        keyCodes[ 1] = '1';
        keyCodes[ 2] = '2';
        keyCodes[ 3] = '3';
        keyCodes[ 4] = '4';
        keyCodes[ 5] = '5';
        keyCodes[ 6] = '6';
        keyCodes[ 7] = '7';
        keyCodes[ 8] = '8';
        keyCodes[ 9] = '9';
        // Soft keys
        keyCodes[10] = -6;
        keyCodes[11] = -7;
        keysLoaded = true;
    }

    /**
     * Add a currently editable menu item
     * @param page
     * @param item
     * @param posX
     * @param posY
     * @param width
     * @param height
     */
    public final void addDefaultMenuItem(int page, int item, int posX, int posY, int width, int height) {
        // 20 is Graphics.TOP | Graphics.LEFT, so posX and posY are the top-left corner and
        // alignRegion leaves them unchanged.
        addMenuItem(page, item, posX, posY, width, height, 20, true);
    }

    /**
     * Add a currently editable menu item
     * @param page
     * @param item
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param align
     */
    public final void addAlignedMenuItem(int page, int item, int posX, int posY, int width, int height,int align) {
        addMenuItem(page, item, posX, posY, width, height, align, true);
    }

    /**
     * Add a currently editable menu item
     * @param page
     * @param item item index; item 0 of page 0 starts a new set of menus
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param align
     * @param setThresh
     */
    public final void addMenuItem(int page, int item, int posX, int posY, int width, int height,int align, boolean setThresh) {
        // Adding item 0 of page 0 drops every earlier page, so a menu set has to be rebuilt in
        // order, starting from page 0, item 0.
        if (page==0 && item==0 || menus==null) {
            ensureMenus(true);
        }
        int[] menuItem = new int[4];
        menuItem[ 0] = posX;
        menuItem[ 1] = posY;
        menuItem[ 2] = width;
        menuItem[ 3] = height;
        // Enlargement runs before alignment, and alignment subtracts the original size. For anchor
        // x 100, width 10 and HCENTER: enlargement gives x 98 and width 15, then alignment gives x
        // 93.
        if (setThresh) {
            adjustToMinItemSize(menuItem);
        }
        // The drag thresholds follow the size of the last added item after enlargement. Call
        // setThresholds after adding items to choose other values.
        horizontalThreshold = menuItem[ 2];
        verticalThreshold = menuItem[ 3];
        // Align the item around its anchor point:
        alignRegion(menuItem, align, width, height);

        Vector targetPage;
        // A page index past the end appends one new page at the next free position. Page 5 added
        // while two pages exist is stored as page 2.
        if (menus.size()-1<page) {
            targetPage = new Vector();
            targetPage.addElement(menuItem);
            menus.addElement(targetPage);
            return;
        }
        targetPage = (Vector)menus.elementAt(page);
        targetPage.addElement(menuItem);
    }

    /**
     * Sets the height and width of the fire region, left softkey, right softkey
     * and center region.
     */
    public final void setDefaultRegion(int type,int posX, int posY,int width, int height) {
        // 20 is Graphics.TOP | Graphics.LEFT, so the position is the top-left corner.
        setRegion(type, posX, posY, width, height, 20, true);
    }

        /**
     * Sets the height and width of the fire region, left softkey, right softkey
     * and center region.
     * @param type the region(leftSoft, rightSoft, center, fire)
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param align
     */
    public final void setRegionDefault(int type,int posX, int posY,int width, int height,int align) {
        setRegion(type, posX, posY, width, height, align, true);
    }

    /**
     * Sets the height and width of the fire region, left softkey, right softkey
     * and center region.
     * @param type the region(leftSoft, rightSoft, center, fire)
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param align
     * @param setThresh
     */
    public final void setRegion(int type,int posX, int posY,int width, int height,int align, boolean setThresh) {
        int[] region = null;
        // Types 0 to 3 select the left softkey, right softkey, center and fire regions; any other
        // type is ignored.
        switch(type) {
        case 0:
            // left softkey
            ensureLeftSoftRegion();
            leftSoftRegion[ 0] = posX;
            leftSoftRegion[ 1] = posY;
            leftSoftRegion[ 2] = width;
            leftSoftRegion[ 3] = height;
            if (setThresh) {
                leftSoftRegion = adjustToMinItemSize(leftSoftRegion);
            }
            region = leftSoftRegion;
            break;
        case 1:
            // right softkey
            ensureRightSoftRegion();
            rightSoftRegion[ 0] = posX;
            rightSoftRegion[ 1] = posY;
            rightSoftRegion[ 2] = width;
            rightSoftRegion[ 3] = height;
            if (setThresh) {
                rightSoftRegion = adjustToMinItemSize(rightSoftRegion);
            }
            region = rightSoftRegion;
            break;
        case 2:
            // center
            ensureCenterRegion();
            centerRegion[ 0] = posX;
            centerRegion[ 1] = posY;
            centerRegion[ 2] = width;
            centerRegion[ 3] = height;
            if (setThresh) {
                centerRegion = adjustToMinItemSize(centerRegion);
            }
            region = centerRegion;
            break;
        case 3:
            // fire
            ensureFireRegion();
            fireRegion[ 0] = posX;
            fireRegion[ 1] = posY;
            fireRegion[ 2] = width;
            fireRegion[ 3] = height;
            if (setThresh) {
                fireRegion = adjustToMinItemSize(fireRegion);
            }
            region = fireRegion;
            break;
        default:
            return;
        }
        alignRegion(region,align,width, height);
    }

    /**
     * Sets the height and width of a specified DPAD region.
     *
     * @param dpadType
     * @param posX
     * @param posY
     * @param width
     * @param height
     */
    public final void setDpadRegion(int dpadType, int posX, int posY, int width, int height) {
        setDpadRegionChecked(dpadType, posX, posY, width, height, 20, true);
    }

        /**
     * Sets the height and width of a specified DPAD region.
     *
     * @param dpadType
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param align
     * @param setThresh
     */
    public final void setDpadRegionChecked(int dpadType, int posX , int posY , int width , int height ,int align, boolean setThresh) {
        // dpadType must be 0 to 3, which handlePointer maps to keyCodes[2], [8], [4] and [6].
        // Other values throw ArrayIndexOutOfBoundsException.
        ensureDpadRegions();
        dpadRegions[dpadType][ 0] = posX;
        dpadRegions[dpadType][ 1] = posY;
        dpadRegions[dpadType][ 2] = width;
        dpadRegions[dpadType][ 3] = height;
        if (setThresh) {
            dpadRegions[dpadType] = adjustToMinItemSize(dpadRegions[dpadType]);
        }
        alignRegion(dpadRegions[dpadType], align,width, height);
    }

       /**
     * Adds a cheat region.
     *
     * @param index
     * @param posX
     * @param posY
     * @param width
     * @param height
     */
    public final void addDefaultCheat(int index, int posX, int posY, int width, int height) {
        addCheat(index, posX, posY, width, height, 20, true);
    }

    /**
     * Adds a cheat region.
     *
     * @param index index of the cheat; 0 starts a new set of cheats
     * @param posX
     * @param posY
     * @param width
     * @param height
     * @param align
     * @param setThresh
     */
    public final void addCheat(int index, int posX, int posY, int width, int height, int align, boolean setThresh) {
        // Index 0 drops all earlier cheats. Cheats are stored in call order, and onCheatActivated
        // receives the position in that order, not this index argument.
        if (index==0 || cheats==null) {
            ensureCheats(true);
        }
        int[] cheat = new int[4];
        cheat[ 0] = posX;
        cheat[ 1] = posY;
        cheat[ 2] = width;
        cheat[ 3] = height;
        if (setThresh) {
            adjustToMinItemSize(cheat);
        }
        alignRegion(cheat, align,width,height);
        cheats.addElement(cheat);
    }

    /**
    * Clears the menu size and other related parameters in order to reset it
    */
    public final void reset() {
        clearAll();
    }

    /**
     * Fully clear all of the menu.
     */
    public final void clearAll() {
        // Thresholds return to their field defaults of 7 and 9; keyCodes and the current key are
        // kept.
        menus = null;
        cheats = null;
        fireRegion = null;
        leftSoftRegion = null;
        rightSoftRegion = null;
        centerRegion = null;
        dpadRegions = null;
        horizontalThreshold = 7;
        verticalThreshold = 9;
        menuPressed = false;
        menuReleased = false;
    }

    /**
     * Points the menu to the menu Vector.
     */
    private void ensureMenus(boolean resetIfEmpty) {
        // Passing true always replaces the Vector, dropping every stored page.
        if (resetIfEmpty || menus == null) {
            menus = new Vector();
        }
    }

    /**
     * Points the dpadRegion array to do DPAD regions.
     */
    private void ensureDpadRegions() {
        if (dpadRegions == null) {
            // All four regions start as zeros, which isValidRegion rejects, so directions that
            // were never set never match a pointer.
            dpadRegions = new int[4][4];
        }
    }

    /**
     * Creates the cheat region Vector.
     */
    private void ensureCheats(boolean resetIfEmpty) {
        if (resetIfEmpty || cheats == null) {
            cheats = new Vector();
        }
    }

    /**
     * Initializes the region for the left softkey.
     */
    private void ensureLeftSoftRegion() {
        if (leftSoftRegion == null) {
            leftSoftRegion = new int[4];
        }
    }

    /**
     * Initializes the region for the right softkey.
     */
    private void ensureRightSoftRegion() {
        if (rightSoftRegion == null) {
            rightSoftRegion = new int[4];
        }
    }

    /**
     * Initializes the region for the center region.
     */
    private void ensureCenterRegion() {
        if (centerRegion == null) {
            centerRegion = new int[4];
        }
    }

    /**
     * Initializes the region for tha fire region.
     */
    private void ensureFireRegion() {
        if (fireRegion == null) {
            fireRegion = new int[4];
        }
    }
private static boolean isValidRegion(int[] region) {
    // A zero width or height marks an unset region: it never contains a point and is never
    // enlarged.
    if (region[2]==0 || region[3]==0) {
                return false;
    }

    return true;
}
    /**
     * Enlarges the item to the minimum item size if necessary.
     */
    private int[] adjustToMinItemSize(int[] item) {
        return adjustToMinSize(item, minItemWidth, minItemHeight);
    }

    /**
     * Enlarges the item to the specified minimum size if necessary.
     *
     * @param	item is the array of 4 ints representing the region
     * @param	minWidth is the minimum width
     * @param	minHeight is the minimum height
     * @return	a reference to the adjusted item
     */
    private int[] adjustToMinSize(int[] item, int minWidth, int minHeight) {
        if (!isValidRegion(item)) {
        return item;
    }

    // Width 9 with minimum 15 moves x left by (15 - 9) >> 1 = 3 and sets width 15, keeping the
    // center. An odd difference puts the extra pixel on the right.
    if (item[ 2] < minWidth) {
            // Take the horizontal centerpoint as a caornerstone,
            // spread the width around it.
            item[ 0] -= (minWidth - item[ 2]) >> 1;
            item[ 2] = minWidth;
        }

        if (item[ 3] < minHeight) {
            item[ 1] -= (minHeight - item[ 3]) >> 1;
            item[ 3] = minHeight;
        }
        return item;
    }

    /**
     * Align the item according to the alignment mode and dimension.
     * The alignment uses the anchor flags of {@link Graphics}.
     * @param item
     * @param alignment
     * @param width
     * @param height
     * @return aligned item
     */
    private static int[] alignRegion(int[] item ,int alignment,int width, int height) {
            // Only HCENTER and RIGHT move x. LEFT, no horizontal flag, or a combination of flags
            // leaves it unchanged.
            switch (alignment & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) {
            case Graphics.HCENTER:
                item[ 0] -= width / 2;
                break;
            case Graphics.RIGHT:
                item[ 0] -= width;
                break;
            }
            switch (alignment & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER)) {
            case Graphics.VCENTER:
                item[ 1] -= height / 2;
                break;
            case Graphics.BOTTOM:
                item[ 1] -= height;
                break;
            }
        return item;
    }

    /**
     * Test if the given point resides within a predefined region.
     * 
     * @param pointerX X coordinate of the point.
     * @param pointerY Y coordinate of the point.
     * @param region predefined region
     * @return true if the point resides inside the selected region.
     */
    public final boolean containsPoint(int pointerX, int pointerY, int[] region) {
        if (!isValidRegion(region)) {
            return false;
        }
        // Both edges are inclusive, so a region at x 10 with width 15 accepts x from 10 to 25.
        if (pointerX >= region[ 0] && pointerX <= region[ 0] + region[ 2] && pointerY >= region[ 1] && pointerY <= region[ 1] + region[ 3]) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Process the pointer PRESSED event
     *
     * @param posX
     * @param posY
     */
    public void pointerPressed(int posX, int posY) {
        pressedPoint[ 0] = posX;
        pressedPoint[ 1] = posY;
        // Drag distances are measured from the press position.
        lastPointerX = posX;
        lastPointerY = posY;
        handlePointer(posX, posY, 0);
    }

    /**
     * Process the pointer RELEASED event
     *
     * @param posX
     * @param posY
     */
    public void pointerReleased(int posX, int posY) {
        releasedPoint[ 0] = posX;
        releasedPoint[ 1] = posY;
        // -1 marks that no pointer is down.
        lastPointerX = -1;
        lastPointerY = -1;
        handlePointer(posX, posY, 1);
    }

    /**
     *  Determines what to do when the pointer is dragged.
     *
     * @param i 0 = up, 1 = down, 2 = left, 3 = right
     */
    public void onNavigate(int i) {
    }

    /**
     * Implemented to determine what to do when a menu item is pressed.
     *
     * @param i index of the item within its page
     */
    public void onSelect(int i) {
    }

    /**
     * Performs the action when a menu item is released
     *
     */
    public void onMenuConfirm() {
    }

    /**
     * Performs the action when the cheats region has been pressed
     *
     * @param i
     */
    public void onCheatActivated(int i) {
    }

    /**
     * When true, every pointer event is treated as the fire key.
     *
     * @return true to map all pointer events to the fire key
     */ 
    public boolean isSuspended() {
        return false;
    }

    /**
     * Hook for actions to be perfomed when the keyPressed is invoked
     *
     */
    public void onKeyPressedHook() {
    }

    /**
     * Sets the horizontal and vertical thresholds for moving the selector.
     *
     * @param horizontal
     * @param vertical
     */
    public final void setThresholds(int horizontal, int vertical) {
        horizontalThreshold = horizontal;
        verticalThreshold = vertical;
    }

    /**
     *
     * Process the pointer DRAGGED event
     * Dragging up, down, left and right calls onNavigate with 0, 1, 2 and 3.
     *
     * @param posX
     * @param posY
     */
    public final void pointerDragged(int posX, int posY) {
        // Each axis keeps its own anchor, moved only when that axis passes its threshold. With
        // vertical threshold 9, a press at y 100 and a drag to 91 calls onNavigate(0) and moves
        // the anchor to 91. Before any press both anchors are -1.
        int movement = lastPointerY - posY;
        if (Math.abs(movement) >= verticalThreshold) {
            lastPointerY = posY;
            if (movement > 0) {
                onNavigate(0);
            } else {
                // Navigate down.
                onNavigate(1);
            }
        }
        movement = lastPointerX - posX;
        if (Math.abs(movement) >= horizontalThreshold) {
            lastPointerX = posX;
            if (movement > 0) {
                // Navigate left.
                onNavigate(2);
            } else {
                // Navigate right.
                onNavigate(3);
            }
        }
    }

    public final void selectKey(int keyIndex) {
        // selectKey and getKey need initKeyCodes to have run first; keyIndex must be 0 to 11.
        currentKey = keyCodes[keyIndex];
    } 

    public final int getKey(int keyIndex) {
        return keyCodes[keyIndex];
    }
    /**
     * Process the pointer event. This is invoked by pointerPressed()
     * and pointerReleased() and determines what action to take based on the
     * coordinates of the event. This method handles both pressing and release
     * of the pointer and simulates the matching key presses.
     *
     * @param posX
     * @param posY
     * @param state 0 = pressed, 1 = released
     */
    
    private void handlePointer(int posX, int posY, int state) {

        // Any key still held from the press is released before the release position is examined.
        // With no held key, the menu flags carry over from the press.
        if (state == 1 && currentKey != Integer.MAX_VALUE) {
            keyTSProcess(currentKey, 1);
            menuPressed = false;
            menuReleased = false;
        }

        boolean fireOnRelease = false;
        // The first four checks exclude each other and everything below. Inside the last branch
        // the center, menu, cheat and dpad checks all run, and a dpad hit overrides the center
        // key.
        if (isSuspended()) {
            currentKey = keyCodes[ 5];
        } else if (fireRegion != null && containsPoint(posX, posY, fireRegion)) {
            // The fire region's key code is fixed here rather than taken from keyCodes.
            currentKey = 42;
        } else if (leftSoftRegion != null && containsPoint(posX, posY, leftSoftRegion)) {
            currentKey = keyCodes[10];
        } else if (rightSoftRegion != null && containsPoint(posX, posY, rightSoftRegion)) {
            currentKey = keyCodes[11];
        } else {
            if (centerRegion != null && containsPoint(posX, posY, centerRegion)) {
                // In verbose mode a press on the center region selects no key. The release selects
                // keyCodes[5] and sets fireOnRelease, so the press and release are both sent
                // below.
                if (verboseMode) {
                    switch (state) {
                    case 0:
                        // do nothing
                        break;
                    case 1:
                        currentKey = keyCodes[ 5];
                        fireOnRelease = true;
                        break;
                    default:
                        System.out.println("ERROR: illegal pointer().fire.state = " + state);
                        break;
                    }
                } else {
                    currentKey = keyCodes[ 5];
                }
            }
            // Check menu region
            if (menus != null) {
                for (int i = 0; i < menus.size(); i++) {
                    Vector curMenu = (Vector) menus.elementAt(i);
                    items:
                    for (int j = 0; j < curMenu.size(); j++) {
                        if (containsPoint(posX, posY, (int[]) curMenu.elementAt(j))) {
                            switch (state) {
                            case 0:
                                // onSelect receives the item's index within its page, not the page
                                // number.
                                onSelect(j);
                                menuPressed = true;
                                break items;
                            case 1:
                                onMenuConfirm();
                                menuReleased = true;
                                break items;
                            default:
                                System.out.println("ERROR: illegal pointer().menu.state = " + state);
                                break;
                            }
                        }
                    }
                    // Once either flag is set, later pages are not scanned. A flag still set from
                    // the press also stops the scan after the first page.
                    if (menuPressed || menuReleased) {
                        break;
                    }
                }
            }
            // Check cheats region
            if (cheats != null) {
                cheatScan:
                for (int i = 0; i < cheats.size(); i++) {
                    // Only the first matching cheat fires, and only on press; a release over a
                    // cheat does nothing.
                    if (containsPoint(posX, posY, (int[]) cheats.elementAt(i))) {
                        switch (state) {
                        case 0:
                            onCheatActivated(i);
                            break cheatScan;
                        case 1:
                            break cheatScan;
                        default:
                            System.out.println("ERROR: illegal pointer().cheat.state = " + state);
                            break;
                        }
                    }
                }
            }
            // Check dPad Pressed region
            if (dpadRegions != null) {
                for (int i = 0; i < dpadRegions.length; i++) {
                    // There is no break here, so when dpad regions overlap the last matching one
                    // sets the key.
                    if (containsPoint(posX, posY, dpadRegions[i])) {
                        switch (i) {
                        case 0:
                            currentKey = keyCodes[2];
                            break;
                        case 1:
                            currentKey = keyCodes[8];
                            break;
                        case 2:
                            currentKey = keyCodes[4];
                            break;
                        case 3:
                            currentKey = keyCodes[6];
                            break;
                        }
                    }
                }
            }
        }
        // The held-back press is sent here in two cases: when both the press and the release
        // landed on menu items, or when the center region fires on release in verbose mode. Its
        // release follows at once, and the flags are cleared.
        if (state == 1 && ((menuPressed && menuReleased) || (fireOnRelease && verboseMode))) {
            // Send the press that was held back until the release, and its release
            keyTSProcess(currentKey, 0);
            keyTSProcess(currentKey, 1);
            menuPressed = false;
            menuReleased = false;
        }
        // While a menu press is pending, no key event is simulated, so the press waits until the
        // release decides. A release sends no more: the pressed key was released above, and the
        // key that the release position selected is dropped.
        if (state == 0 && !menuPressed && !menuReleased) {
            keyTSProcess(currentKey, state);
        } else if (state == 1) {
            currentKey = Integer.MAX_VALUE;
        }
    }

    public final int rawWidth() {
        return super.getWidth();
    }

    public final int rawHeight() {
        return super.getHeight();
    }

    /**
     * getWidth and getHeight are final and report the raw Canvas size.
     */
    public final int getHeight() {
        return rawHeight();
    }

    public final int getWidth() {
        return rawWidth();
    }

    /**
     * Simulates the actual key state changes.
     *
     * @param key the simulated key code
     * @param state 0 = pressed, 1 = released
     */
    private void keyTSProcess(int key, int state) {
        // Integer.MAX_VALUE means no key is selected, so nothing is simulated.
        if (key == Integer.MAX_VALUE) {
            return;
        }
        currentKey = key;
        switch (state) {
            case 0:pressedPoint[ 2] = key;
                keyPressed(key);
                onKeyPressedHook();
                break;
            case 1:releasedPoint[ 2] = key;
                keyReleased(key);
                // Clearing the key after release keeps the next pointer release from releasing it
                // again.
                currentKey = Integer.MAX_VALUE;
                break;
            default:System.out.println("ERROR: illegal keyTSProcess().state = " + state);
                break;
        }
    }
}
