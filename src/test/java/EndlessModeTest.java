import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: the endless maze is complete, with diamonds and eggs on ice at least 4 apart. */
public class EndlessModeTest extends MidletHarness {

    @Test
    public void generatedMazeIsCompleteAndBlocksAreSpaced() {
        startMidlet("MyApp.jad");
        startGame(3);
        assertEquals(3, PengoGame.gameMode);
        // The trace reached every floor cell of the terrain, and only those.
        for (int y = 1; y < 10; ++y) for (int x = 1; x < 10; ++x) {
            // Terrain 17 is floor, so board and terrain must agree cell for cell on floor.
            assertEquals(PengoGame.terrain[y][x] == 17, PengoGame.board[y][x] == 17);
        }
        // Diamonds carry codes 1 to 3 and eggs 4 to 7, in slot order.
        assertSpaced(PengoGame.diamondCols, PengoGame.diamondRows, 1);
        assertSpaced(PengoGame.enemyCol, PengoGame.enemyRow, 4);
    }

    private static void assertSpaced(int[] cols, int[] rows, int firstCode) {
        for (int i = 0; i < cols.length; ++i) {
            assertEquals(firstCode + i, PengoGame.board[rows[i]][cols[i]]);
            // Terrain 0 is ice, so every block lies where the terrain had ice.
            assertEquals(0, PengoGame.terrain[rows[i]][cols[i]]);
            for (int j = 0; j < i; ++j) {
                // The distance is counted in rows plus columns: (1,1) and (3,3) are 4 apart.
                assertTrue(Math.abs(cols[i] - cols[j]) + Math.abs(rows[i] - rows[j]) >= 4);
            }
        }
    }
}
