/*
 * Selects breadth-first or depth-first order for a traversal.
 */
package si.quasara.common;

public enum TraversalMode {
    BFS, DFS
}
