/**
 * Builds the variation tree from nested arrays and lays its visible part out for GameBoard.
 * Construction numbers nodes in pre-order and registers each non-root node in the board's
 * nodeList. It also sets the board's cellCount and maxDepth, so a node's index names its piece,
 * kind and trail. GameBoard.setVariation calls draw on the current node's selected child, which
 * places that node, its siblings along the parent's axis, the ancestor chain and a preview of its
 * first child. Each placement goes through drawNode, which records the piece in the board's active
 * list. Row orientation alternates with depth.
 */
public final class MoveNode extends AudioBase {

    private GameBoard board;

    /**
     * Pre-order number: -1 for the root, then counting up from 0; it indexes pieces, pieceKinds
     * and nodeList.
     */
    int index;

    /**
     * Distance from the root; its parity against board.side sets the orientation of this node's
     * child row.
     */
    private int depth;

    /**
     * Label bytes passed to the listener and drawn under the origin.
     */
    byte[] cells;

    MoveNode parent;

    MoveNode[] children;

    /**
     * Position in children of the child currently chosen.
     */
    int selected;

    /**
     * Nodes off the main line are drawn at half alpha, never below 8, and do not end browsing on
     * fire.
     */
    boolean mainLine = true;

    /**
     * The counters start at -1 so the root takes index -1 and its first child 0. Example: {r, {a,
     * b}, c} numbers a 0, b 1, c 2, giving cellCount 3 and maxDepth 2 plus one, which is 3.
     */
    public MoveNode(GameBoard board, Object[] tree) {
        this.board = board;
        this.board.cellCount = -1;
        this.board.maxDepth = -1;
        build(null, tree);
        this.board.maxDepth++;
    }

    /**
     * Child constructor; the board's counters keep running across the whole tree.
     */
    private MoveNode(GameBoard board, MoveNode parent, Object subTree) {
        this.board = board;
        build(parent, subTree);
    }

    // A sub tree is either a leaf (byte[]) or {cells, child, child, ...}
    private void build(MoveNode parent, Object subTree) {
        // The post-increment hands out the current count, so numbers follow construction order.
        // That order is pre-order, because children are built inside their parent's build.
        index = board.cellCount++;
        if (index >= 0) {
            board.nodeList.addElement(this);
        }
        this.parent = parent;
        if (this.parent != null) {
            depth = this.parent.depth + 1;
            board.maxDepth = depth > board.maxDepth ? depth : board.maxDepth;
        } else {
            depth = 0;
        }
        // A byte[] is a leaf; an object that is neither a byte[] nor an Object[] leaves cells and
        // children null.
        if (subTree instanceof byte[]) {
            cells = (byte[]) subTree;
            children = null;
            return;
        }
        if (subTree instanceof Object[]) {
            Object[] arr = (Object[]) subTree;
            // The first element holds this node's own cells; the rest are its sub trees, so an
            // array of length 1 is a leaf, with null children like a byte[].
            cells = (byte[]) arr[0];
            int childCount = arr.length - 1;
            children = childCount > 0 ? new MoveNode[childCount] : null;
            for (int i = 1; i <= childCount; i++) {
                children[i - 1] = new MoveNode(board, this, arr[i]);
            }
        }
    }

    /**
     * x and y give this node's position. continueAbove draws the parent chain and continueBelow
     * the first-child preview; only the call from setVariation sets both.
     */
    protected final void draw(float x, float y, float scale, float alpha,
            boolean continueAbove, boolean continueBelow) {
        // The root has no piece, so the upward chain stops here.
        if (parent == null) return;

        short cellId = board.layout.cellIds[board.pieceKinds[index]];
        float halfW = board.layout.cellWidth[cellId] * scale / 2.0F;
        float halfH = board.layout.cellHeight[cellId] * scale / 2.0F;

        MoveNode[] siblings = parent.children;
        int siblingCount = siblings.length;
        int selIdx = parent.selected;

        // Ancestors and previews get half alpha, never below 8: 255 gives 127.5, then 63.75.
        float childAlpha = Math.max(alpha / 2.0F, 8.0F);

        // A node on currentNode's ancestor chain, currentNode included, is drawn at double alpha
        // capped at 255, so the browsed path stays bright while the rest fades.
        boolean isActive = false;
        MoveNode ancestor = board.currentNode;
        while (isActive == false && ancestor != null) {
            if (ancestor == this) {
                isActive = true;
            } else {
                ancestor = ancestor.parent;
            }
        }

        float nodeAlpha = alpha;
        if (isActive) {
            nodeAlpha = Math.min(alpha + alpha, 255.0F);
        }

        drawNode(this, x, y, scale, nodeAlpha);

        boolean showVarMarker = false;

        // Extent of the drawn sibling row, used for the trail segment
        float minX;
        float minY;
        float maxX;
        float maxY;

        // In a vertical row, later siblings go below, earlier ones above, and the parent chain
        // continues above the topmost. With designWidth 240 the step is 240*220/1000 = 52 by
        // integer division, and the first gap from the node's edge is 52*0.67, about 34.8.
        if (parent.isVertical()) {
            minX = x;
            maxX = x;
            int i;
            if ((i = selIdx + 1) < siblingCount) {
                float startY = y + halfH + DisplayConfig.designWidth * 220 / 1000 * 0.67F;
                if (board.currentNode == parent) {
                    // When this row is the one being browsed, the gap below grows by 16 +
                    // designHeight*10/1000 to leave room for the marker; designHeight 320 adds 19.
                    startY += 16 + DisplayConfig.designHeight * 10 / 1000;
                    showVarMarker = true;
                }
                while (i < siblingCount) {
                    drawNode(siblings[i], x, startY, board.siblingScale, alpha);
                    i++;
                    startY += DisplayConfig.designWidth * 220 / 1000;
                }
                // Steps back one spacing so the extent ends at the last sibling drawn.
                maxY = startY - DisplayConfig.designWidth * 220 / 1000;
            } else {
                maxY = y;
            }

            float aboveY = y - halfH - DisplayConfig.designWidth * 220 / 1000 * 0.67F;
            for (int j = selIdx - 1; j >= 0; j--) {
                drawNode(siblings[j], x, aboveY, board.siblingScale, alpha);
                aboveY -= DisplayConfig.designWidth * 220 / 1000;
            }

            if (parent.parent != null) {
                if (continueAbove) {
                    // For an ancestor with no earlier siblings, the gap to its own parent widens
                    // by half its height.
                    if (!continueBelow && children != null && parent.selected == 0) {
                        aboveY -= halfH;
                    }
                    parent.draw(x, aboveY, board.siblingScale, childAlpha, true, false);
                }
                minY = aboveY;
            } else {
                // At the top row the extent stops at the last earlier sibling, undoing the final
                // step.
                minY = aboveY + DisplayConfig.designWidth * 220 / 1000;
            }

            // The first-child preview sits to the right of a vertical row at reduced alpha and
            // continues no further.
            if (continueBelow && children != null) {
                children[0].draw(x + halfW + DisplayConfig.designWidth * 220 / 1000 * 0.67F, y, board.siblingScale,
                        childAlpha, false, false);
            }
        } else {
            minY = y;
            maxY = y;
            int j;
            if ((j = selIdx + 1) < siblingCount) {
                float startX = x + halfW + DisplayConfig.designWidth * 220 / 1000 * 0.67F;
                for (int i = j; i < siblingCount; i++) {
                    drawNode(siblings[i], startX, y, board.siblingScale, alpha);
                    startX += DisplayConfig.designWidth * 220 / 1000;
                }
                maxX = startX - DisplayConfig.designWidth * 220 / 1000;
            } else {
                maxX = x;
            }

            float leftX = x - halfW - DisplayConfig.designWidth * 220 / 1000 * 0.67F;
            for (int i = selIdx - 1; i >= 0; i--) {
                drawNode(siblings[i], leftX, y, board.siblingScale, alpha);
                leftX -= DisplayConfig.designWidth * 220 / 1000;
            }

            if (parent.parent != null) {
                if (continueAbove) {
                    if (!continueBelow && children != null && parent.selected == 0) {
                        leftX -= halfW;
                    }
                    parent.draw(leftX, y, board.siblingScale, childAlpha, true, false);
                }
                minX = leftX;
            } else {
                minX = leftX + DisplayConfig.designWidth * 220 / 1000;
            }

            if (continueBelow && children != null) {
                float childY = y + halfH + DisplayConfig.designWidth * 220 / 1000 * 0.67F;
                if (board.currentNode == parent) {
                    childY += 16 + DisplayConfig.designHeight * 10 / 1000;
                }
                children[0].draw(x, childY, board.siblingScale, childAlpha, false, false);
            }
        }

        // Each drawn row records one trail over its extent at slot parent.index + 1. A trail
        // reporting moving first starts at the parent piece's current position, or at the origin
        // for the root's row, and uses mode 0.
        if (board.hasTiles) {
            int i = parent.index + 1;
            Trail trail = board.tiles[i];
            int mode = 1;
            if (trail.moving) {
                mode = 0;
                if (parent.index >= 0) {
                    Piece parentPiece = board.pieces[parent.index];
                    trail.setStart(parentPiece.x, parentPiece.y, parentPiece.x, parentPiece.y);
                } else {
                    trail.setStart(board.originX, board.originY, board.originX, board.originY);
                }
            }
            trail.setSegment(mode, minX, minY, maxX, maxY, alpha);
            trail.vertical = parent.isVertical();
            board.tileIds[board.tileCount++] = i;
            // The marker gap just below the node is set on the trail only for the row being
            // browsed.
            if (showVarMarker) {
                float markerY = y + halfH * 1.1F;
                trail.setMark(markerY, markerY + (16 + DisplayConfig.designHeight * 10 / 1000));
            } else {
                trail.clearMark();
            }
        }
    }

    /**
     * A moving piece restarts from its parent's current position at half scale with mode 0,
     * otherwise mode 1 is used; the index is then appended to activeIds.
     */
    private void drawNode(MoveNode node, float x, float y, float scale,
            float alpha) {
        int idx = node.index;
        Piece piece = board.pieces[idx];
        int mode = 1;
        if (piece.moving) {
            mode = 0;
            if (node.parent != null && node.parent.index >= 0) {
                Piece parentPiece = board.pieces[node.parent.index];
                piece.setPosition(parentPiece.x, parentPiece.y, 0.5F);
            } else {
                piece.setPosition(board.originX, board.originY, 0.5F);
            }
        }
        // Off-main-line nodes halve their alpha, never below 8.
        if (!node.mainLine) {
            alpha = Math.max(alpha / 2.0F, 8.0F);
        }
        piece.moveTo(mode, x, y, scale, alpha);
        board.activeIds[board.activeCount++] = idx;
    }

    /**
     * Returns the selected child, with its selection reset to 0, if it has children, else null;
     * children must be non-null here.
     */
    public final MoveNode enterVariation() {
        if (children[selected].children != null) {
            MoveNode variation = children[selected];
            variation.selected = 0;
            return variation;
        }
        return null;
    }

    public final MoveNode getParent() {
        return parent;
    }

    public final MoveNode getSelectedChild() {
        return children[selected];
    }

    // Nodes of alternating depth are laid out vertically or horizontally
    public final boolean isVertical() {
        // Example: with side 0, the root (depth 0) and depth-2 nodes lay their children vertically
        // and depth-1 nodes horizontally; a side other than 0 or 1 makes no row vertical.
        return ((depth & 1) == board.side);
    }
}
