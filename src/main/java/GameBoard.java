/*
 * Shows a tree of move variations as animated pieces. The constructor builds a MoveNode tree that
 * numbers every non-root node, then sizes one Piece per number, plus one Trail per number when
 * tiles are on. Each poll reads the DisplayConfig key flags and moves currentNode or its
 * selection. On any change, setVariation rebuilds the set of drawn pieces through MoveNode.draw
 * and starts a sine-eased 0 to 90 degree animation, during which pieces and trails are updated
 * each poll. Input waits until that animation ends, and the arrows are then re-derived by
 * computeButtonMask. Firing on a main-line leaf collapses everything to the origin, and poll then
 * returns that leaf's index.
 */
import java.util.Vector;

public final class GameBoard extends Component {

    // Arrow masks for {enter variation, previous, next}, per layout direction
    private static int[][] arrowMasks = {
        {2, 4, 8},
        {8, 1, 2}
    };

    /**
     * Tree root; its index is -1, so it has no piece and is never drawn itself.
     */
    MoveNode root;

    /**
     * Node whose children form the row being browsed; its selected field picks the child shown at
     * the origin.
     */
    MoveNode currentNode;

    /**
     * Non-root nodes in numbering order, so nodeList.elementAt(i) is the node whose index is i.
     */
    Vector nodeList = new Vector();

    /**
     * Kind of each node's piece, indexed by node index; it selects the frame and the cell size
     * used for layout.
     */
    byte[] pieceKinds;

    BoardLayout layout;

    /**
     * Number of non-root nodes, set by the MoveNode constructor; it sizes every per-piece array.
     */
    int cellCount;

    /**
     * Set by the MoveNode constructor to the deepest depth plus one, or 0 for a lone root.
     */
    int maxDepth;

    /**
     * Depth parity whose nodes lay their children out vertically; see MoveNode.isVertical.
     */
    int side;

    Piece[] pieces;

    private int[] prevActiveIds;

    /**
     * Indices of the pieces placed by the latest setVariation, appended by MoveNode.drawNode;
     * activeCount is its length.
     */
    int[] activeIds;

    int activeCount;

    /**
     * Pieces to step and paint: the active ones plus those fading out; drawCount is its length.
     */
    private int[] drawOrder;

    private int drawCount;

    /**
     * Per-piece visibility history kept across setVariation calls; refresh zeroes it so every
     * shown piece counts as new.
     */
    private int[] moveStates;

    boolean hasTiles;

    /**
     * One Trail per sibling row, stored at parent.index + 1, so the root's row uses slot 0.
     * Pre-order numbering never numbers a node with children last, so the slot stays below
     * cellCount.
     */
    Trail[] tiles;

    private int[] prevTileIds;

    int[] tileIds;

    int tileCount;

    private int[] tileDrawIds;

    private int tileDrawCount;

    private int[] tileStates;

    int originX;

    int originY;

    private float scale;

    /**
     * Scale for siblings, ancestors and child previews; the selected child itself is drawn at
     * scale.
     */
    float siblingScale;

    /**
     * Bit i shows arrows[i]; it is zero while an animation runs.
     */
    private int arrowMask;

    /**
     * Set while the collapse started by fire runs, so the end of that animation hides the board
     * and reports a result instead of re-enabling input.
     */
    private boolean rewinding;

    private Arrow[] arrows = new Arrow[4];

    boolean animating;

    private float animAngle;

    private float targetAngle;

    private float angleStep;

    /**
     * Sine of animAngle in degrees, so it rises from 0 to 1 as the angle goes to 90.
     */
    float sinAngle;

    private Listener listener;

    private int listenerId;

    public GameBoard(BaseScreen parent, int x, int layoutSlot, Object[] boardTree,
            byte[] pieceKinds, float siblingScale, boolean hasTiles, int side,
            int originX, int originY, int left, int top, int right, int bottom,
            Listener listener) {
        super(parent, -1);
        this.originX = originX;
        this.originY = originY;
        this.scale = 1.0F;
        this.siblingScale = siblingScale;
        this.listener = listener;
        this.listenerId = 1;
        bounds.set(left, top, right, bottom);
        applyBounds(bounds);
        // Piece.layout and the half sizes are static, so a second board would overwrite them;
        // dispose clears the layout.
        layout = (BoardLayout) DataStore.entries[layoutSlot];
        Piece.layout = layout;
        Piece.halfWidth = Piece.layout.width >> 1;
        Piece.halfHeight = Piece.layout.height >> 1;
        // Building the tree sets cellCount, which the arrays below need, so this must come first.
        root = currentNode = new MoveNode(this, boardTree);
        this.hasTiles = hasTiles;
        this.side = side;
        this.pieceKinds = pieceKinds;
        pieces = new Piece[cellCount];
        for (int i = 0; i < cellCount; i++) {
            pieces[i] = new Piece(this);
        }
        prevActiveIds = new int[cellCount];
        activeIds = new int[cellCount];
        drawOrder = new int[cellCount];
        moveStates = new int[cellCount];
        activeCount = 0;
        drawCount = 0;
        if (this.hasTiles) {
            tiles = new Trail[cellCount];
            for (int i = 0; i < cellCount; i++) {
                tiles[i] = new Trail(this);
            }
            prevTileIds = new int[cellCount];
            tileIds = new int[cellCount];
            tileDrawIds = new int[cellCount];
            tileStates = new int[cellCount];
            tileCount = 0;
            tileDrawCount = 0;
        }
        // Arrows sit just outside bounds, offset 6 pixels from the origin on the cross axis: 0
        // left, 1 right, 2 above, 3 below. They stay hidden until a mask shows them.
        int arrowX = originX - 6;
        int arrowY = originY - 6;
        arrows[0] = new Arrow(screen, left - 12, arrowY, 0);
        screen.elements.addElement(arrows[0]);
        arrows[1] = new Arrow(screen, right, arrowY, 1);
        screen.elements.addElement(arrows[1]);
        arrows[2] = new Arrow(screen, arrowX, top - 12, 2);
        screen.elements.addElement(arrows[2]);
        arrows[3] = new Arrow(screen, arrowX, bottom, 3);
        screen.elements.addElement(arrows[3]);
        for (int i = 0; i < 4; i++) {
            arrows[i].dirty = false;
            arrows[i].visible = false;
        }
        rewinding = false;
        screen.elements.addElement(this);
    }

    /**
     * The angle rises by 90/duration degrees per poll (duration 5 gives 18 degrees), and sinAngle
     * follows its sine from 0 to 1.
     */
    private void startRotation(int duration) {
        sinAngle = 0.0F;
        animAngle = 0.0F;
        targetAngle = 90.0F;
        angleStep = targetAngle / duration;
        animating = true;
    }

    /**
     * Returns -1, except on the poll where a fire-triggered collapse finishes, when it returns the
     * chosen leaf's index. A key flag is cleared when it is acted on.
     */
    public final int poll() {
        int rewindTarget = -1;
        boolean changed = false;
        if (!animating) {
            if (DisplayConfig.fireAction) {
                DisplayConfig.fireAction = false;
                MoveNode variation;
                if ((variation = currentNode.enterVariation()) != null) {
                    currentNode = variation;
                    notifyListener();
                    changed = true;
                } else if (currentNode.getSelectedChild().mainLine) {
                    rewinding = true;
                    startRotation(7);
                    float originX = this.originX;
                    float originY = this.originY;
                    drawCount = 0;
                    for (int i = 0; i < activeCount; i++) {
                        int pieceIdx = activeIds[i];
                        pieces[pieceIdx].moveTo(2, originX, originY, 0.5F, 0.0F);
                        drawOrder[drawCount++] = pieceIdx;
                    }
                    if (hasTiles) {
                        tileDrawCount = 0;
                        for (int i = 0; i < tileCount; i++) {
                            int tileIdx = tileIds[i];
                            tiles[tileIdx].setSegment(2, originX, originY, originX, originY, 0.0F);
                            tileDrawIds[tileDrawCount++] = tileIdx;
                        }
                    }
                    computeButtonMask();
                    updateArrows();
                }
            } else if (currentNode.isVertical()) {
                // In a vertical row, right enters and up/down step through siblings, with up from
                // the first sibling going back to the parent. A horizontal row uses down, left and
                // right in the same roles, matching the bit order in arrowMasks.
                if (DisplayConfig.rightHeld) {
                    MoveNode variation = currentNode.enterVariation();
                    if (variation != null) {
                        DisplayConfig.rightHeld = false;
                        currentNode = variation;
                        notifyListener();
                        changed = true;
                    }
                } else if (DisplayConfig.upPressed) {
                    DisplayConfig.upPressed = false;
                    if (currentNode.selected > 0) {
                        currentNode.selected--;
                        changed = true;
                    } else if (currentNode.parent != null) {
                        currentNode = currentNode.getParent();
                        notifyListener();
                        changed = true;
                    }
                } else if (DisplayConfig.downPressed) {
                    DisplayConfig.downPressed = false;
                    if (currentNode.selected < currentNode.children.length - 1) {
                        currentNode.selected++;
                        changed = true;
                    }
                }
            } else if (DisplayConfig.leftHeld) {
                DisplayConfig.leftHeld = false;
                if (currentNode.selected > 0) {
                    currentNode.selected--;
                    changed = true;
                } else if (currentNode.parent != null) {
                    currentNode = currentNode.getParent();
                    notifyListener();
                    changed = true;
                }
            } else if (DisplayConfig.rightHeld) {
                DisplayConfig.rightHeld = false;
                if (currentNode.selected < currentNode.children.length - 1) {
                    currentNode.selected++;
                    changed = true;
                }
            } else if (DisplayConfig.downPressed) {
                MoveNode variation;
                if ((variation = currentNode.enterVariation()) != null) {
                    DisplayConfig.downPressed = false;
                    currentNode = variation;
                    notifyListener();
                    changed = true;
                }
            }
        } else {
            // During an animation, input stays pending and the board repaints every poll.
            dirty = true;
        }
        if (changed) {
            // Any navigation re-lays out the tree with a 5-step animation and refreshes the
            // arrows, which stay hidden while it runs.
            setVariation(5);
            updateArrows();
            dirty = true;
        }
        boolean wasAnimating = animating;
        if (animating) {
            // The integer compare ends the animation one poll after the angle is clamped to 90, so
            // the final sinAngle of 1 is applied before animating clears.
            if ((int) animAngle != (int) targetAngle) {
                animAngle += angleStep;
                animAngle = animAngle > targetAngle ? targetAngle : animAngle;
                // 0.017453292 converts degrees to radians.
                sinAngle = (float) Math.sin(animAngle * 0.017453292F);
            } else {
                animating = false;
            }

            // Pieces and trails are stepped from the end of their lists, the same order paint
            // uses.
            int i = drawCount - 1;
            while (i >= 0) {
                pieces[drawOrder[i]].update();
                i--;
            }
            i = tileDrawCount - 1;
            while (i >= 0) {
                tiles[tileDrawIds[i]].update();
                i--;
            }
        }
        // True only on the poll where the animation ends.
        if (wasAnimating != animating) {
            if (rewinding) {
                visible = false;
                dirty = false;
                arrowMask = 0;
                // After a collapse, the board hides itself and returns the selected child's index
                // to the caller.
                rewindTarget = currentNode.getSelectedChild().index;
            } else {
                computeButtonMask();
                // Otherwise the arrows come back and the screen is told the new selection.
                screen.handleElement(this, currentNode.selected);
            }
            updateArrows();
            return rewindTarget;
        }
        // A change in the component's own state also redraws the arrows.
        if (prevState != state) {
            updateArrows();
        }
        return -1;
    }

    /**
     * Trails are drawn first so pieces cover them; each list runs from its end, so lower-numbered
     * pieces are painted last and on top.
     */
    public final void paint() {
        bounds.clipTo(graphics);
        if (hasTiles) {
            int i = tileDrawCount - 1;
            while (i >= 0) {
                Trail trail = tiles[tileDrawIds[i]];
                trail.draw();
                i--;
            }
        }
        int i = drawCount - 1;
        while (i >= 0) {
            Piece p = pieces[drawOrder[i]];
            byte kind = pieceKinds[drawOrder[i]];
            // Pieces are positioned by centre: the half size, scaled by the piece's scale, is
            // subtracted to get the top-left corner.
            Piece.layout.draw(p.x - Piece.halfWidth * p.scale, p.y - Piece.halfHeight * p.scale, p.scale, kind, Piece.layout.frames[kind], (int) p.alpha, Piece.graphics);
            i--;
        }
        if (!animating) {
            MoveNode selected = currentNode.children[currentNode.selected];
            // When idle, the selected child's cells are drawn as a label centred under the origin,
            // 0.55 of its cell height down; anchor 17 is HCENTER|TOP.
            labelFont.draw(selected.cells, originX, originY + (int) (layout.cellHeight[layout.cellIds[pieceKinds[selected.index]]] * 0.55F), 17, false, graphics, 1);
        }
    }

    /**
     * Rebuilds which pieces are shown for the current selection and starts an animation of the
     * given number of steps towards the new layout.
     */
    private void setVariation(int steps) {
        startRotation(steps);
        // The lists are swapped, not cleared; MoveNode.draw refills activeIds and tileIds through
        // activeCount and tileCount.
        int[] tmp = prevActiveIds;
        prevActiveIds = activeIds;
        activeIds = tmp;
        activeCount = 0;
        if (hasTiles) {
            tmp = prevTileIds;
            prevTileIds = tileIds;
            tileIds = tmp;
            tileCount = 0;
        }
        float anchorX = originX;
        float anchorY = originY;
        // The selected child goes at the origin at full scale and alpha, and places its siblings,
        // ancestor chain and first child around itself.
        currentNode.children[currentNode.selected].draw(anchorX, anchorY, scale, 255.0F, true, true);
        // State bits: 2 = shown before, 1 = shown now
        int i = 0;
        int pieceIdx;
        while (i < cellCount) {
            // The shift moves last call's shown-now bit into shown-before, and the mask drops
            // anything older.
            moveStates[i] = moveStates[i] << 1 & 3;
            i++;
        }
        i = 0;
        while (i < activeCount) {
            pieceIdx = activeIds[i];
            moveStates[pieceIdx] |= 1;
            i++;
        }
        drawCount = 0;
        i = 0;
        while (true) {
            if (i >= cellCount) {
                // Trails follow the same rule: a row no longer shown collapses to a point at the
                // anchor and keeps being drawn while it does.
                if (hasTiles) {
                    i = 0;
                    while (i < cellCount) {
                        tileStates[i] = tileStates[i] << 1 & 3;
                        i++;
                    }
                    i = 0;
                    while (i < tileCount) {
                        tileStates[tileIds[i]] |= 1;
                        i++;
                    }
                    tileDrawCount = 0;
                    i = 0;
                    while (true) {
                        if (i >= cellCount) {
                            break;
                        }
                        switch (tileStates[i]) {
                            case 2:
                                tiles[i].setSegment(2, anchorX, anchorY, anchorX, anchorY, 0.0F);
                            case 1:
                            case 3:
                                tileDrawIds[tileDrawCount++] = i;
                                break;
                        }
                        i++;
                    }
                }
                break;
            }
            // A piece shown before but not now (state 2) shrinks to half scale at alpha 0 towards
            // its parent's target, when the parent is numbered. It then falls through into the
            // list so it keeps animating. New (1) and kept (3) pieces are only listed, and 0 is
            // skipped.
            switch (moveStates[i]) {
                case 2:
                    MoveNode node = (MoveNode) nodeList.elementAt(i);
                    Piece piece = pieces[i];
                    if (node.parent != null && node.parent.index >= 0) {
                        Piece parentPiece = pieces[node.parent.index];
                        anchorX = parentPiece.targetX;
                        anchorY = parentPiece.targetY;
                    }
                    piece.moveTo(2, anchorX, anchorY, 0.5F, 0.0F);
                case 1:
                case 3:
                    drawOrder[drawCount++] = i;
                default:
                    i++;
                    continue;
            }
        }
        // startRotation has already set animating, so this clears arrowMask.
        computeButtonMask();
    }

    /**
     * Picks the enter, previous and next bits from the arrowMasks row for this orientation.
     * Example: a vertical root row of 3 with the first selected, whose child has children, gives 2
     * | 8 = 10, showing the right and lower arrows.
     */
    private void computeButtonMask() {
        arrowMask = 0;
        if (!animating) {
            MoveNode node = currentNode;
            int mask = 0;
            int[] masks = arrowMasks[0];
            if (!node.isVertical()) {
                masks = arrowMasks[1];
            }
            if (node.children[node.selected].children != null) {
                mask = masks[0];
            }
            if (node.selected > 0 || node.parent != null) {
                mask |= masks[1];
            }
            if (node.selected < node.children.length - 1) {
                mask |= masks[2];
            }
            arrowMask = mask;
            masks = arrowMasks[0];
            if (!currentNode.isVertical()) {
                masks = arrowMasks[1];
            }
            if (currentNode.children[currentNode.selected].children != null) {
                arrowMask |= masks[0];
            }
            if (currentNode.selected > 0 || currentNode.parent != null) {
                arrowMask |= masks[1];
            }
            if (currentNode.selected < currentNode.children.length - 1) {
                arrowMask |= masks[2];
            }
        }
    }

    /**
     * An arrow that was visible is marked dirty so its old image is cleared, and one that is now
     * visible is marked so it is drawn.
     */
    private void updateArrows() {
        for (int i = 0; i < 4; i++) {
            Arrow arrow;
            if ((arrow = arrows[i]).visible) {
                arrow.dirty = true;
            }
            arrow.visible = (arrowMask & 1 << i) != 0;
            if (arrow.visible) {
                arrow.dirty = true;
            }
        }
    }

    /**
     * Clears all history so every shown piece enters as new, then lays out and shows the board
     * with a 7-step animation and reports the current cells.
     */
    public final void refresh() {
        rewinding = false;
        for (int i = 0; i < cellCount; i++) {
            moveStates[i] = 0;
            if (hasTiles) {
                tileStates[i] = 0;
            }
        }
        setVariation(7);
        visible = true;
        notifyListener();
    }

    /**
     * Passes the current node's cells to item 1 of the listener, if one was given.
     */
    private void notifyListener() {
        if (listener != null) {
            listener.setItem(listenerId, currentNode.cells);
        }
    }

    /**
     * Removes the four arrows from the screen and clears the layout shared through Piece.
     */
    public final void dispose() {
        for (int i = 0; i < 4; i++) {
            Arrow arrow;
            if ((arrow = arrows[i]) != null) {
                screen.elements.removeElement(arrow);
            }
        }
        super.dispose();
        Piece.layout = null;
    }

    /**
     * No range check: index must be a valid position in currentNode.children, or later reads fail.
     */
    public final void select(int index) {
        currentNode.selected = index;
    }

    public final int selectedIndex() {
        return currentNode.selected;
    }

    /**
     * Taking the first child off the main line halves its alpha in drawNode and stops fire on it
     * from ending browsing.
     */
    public final void relayout() {
        currentNode.children[0].mainLine = false;
    }
}
