/*
 * Tests the KMeans sketch by starting it once in a real Processing window, with a fixed seed and a
 * temporary sketch folder, then posting mouse and key events and waiting a few frames so the draw
 * loop handles them before the sketch's public fields are checked. All tests share that one
 * instance, its data and its flags. Only the first test has a set order, so it alone is sure to
 * see the data made at start. Most others press r first to reset.
 */
import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives one running sketch the way Processing delivers input; never calls exit(), which ends the JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class KMeansTest {
    /**
     * Static, so the one folder lasts for the whole class; it is passed as the sketch path, so
     * saved images land here.
     */
    @TempDir
    static Path sketchPath;
    static KMeans sketch;

    @BeforeAll
    static void start() throws InterruptedException {
        sketch = new KMeans();
        // Seeding before runSketch makes the data drawn at start repeat from run to run.
        sketch.randomSeed(1);
        PApplet.runSketch(new String[] { "--sketch-path=" + sketchPath, "KMeans" }, sketch);
        // Waiting for one frame means setup has finished before any test reads a field.
        waitFrames(1);
    }

    static void waitFrames(int frames) throws InterruptedException {
        // Polls every 10 ms up to 1000 times (about 10 s); from frameCount 5 with frames 3 it
        // waits until frameCount reaches 8.
        int target = sketch.frameCount + frames;
        for(int i=0; i<1000 && sketch.frameCount < target; i++)
            Thread.sleep(10);
        assertTrue(sketch.frameCount >= target, "the sketch is not drawing");
    }

    static void click(int x, int y) throws InterruptedException {
        // postEvent queues the event for the sketch's own thread, so the three-frame wait gives it
        // time to be handled.
        sketch.postEvent(new MouseEvent(null, 0, MouseEvent.PRESS, 0, x, y, PApplet.LEFT, 1));
        sketch.postEvent(new MouseEvent(null, 0, MouseEvent.CLICK, 0, x, y, PApplet.LEFT, 1));
        waitFrames(3);
    }

    static void press(char key) throws InterruptedException {
        sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, key));
        waitFrames(3);
    }

    @Test
    @Order(1)
    void startMakesFourGreyClusters() {
        // Expects 4 blocks of 50 points in order; block k=2, indices 100 to 149, must average
        // within 50 px of (600, 450).
        assertEquals(200, sketch.dataX.size());
        assertTrue(sketch.colours.stream().allMatch(c -> c == sketch.color(100)));
        assertTrue(sketch.centres.isEmpty());
        float[][] quadrants = { {200,150}, {200,450}, {600,450}, {600,150} };
        for(int k=0; k<4; k++) {
            float sumX = 0, sumY = 0;
            for(int i=k*50; i<(k+1)*50; i++) {
                sumX += sketch.dataX.get(i);
                sumY += sketch.dataY.get(i);
            }
            assertTrue(PApplet.dist(sumX/50, sumY/50, quadrants[k][0], quadrants[k][1]) < 50, "cluster " + k);
        }
    }

    @Test
    void clickAddsCentreWhereClicked() throws InterruptedException {
        press('r');
        click(100, 200);
        click(700, 500);
        assertEquals(2, sketch.centres.size());
        KMeans.Centre a = sketch.centres.get(0), b = sketch.centres.get(1);
        assertEquals(100, a.x);
        assertEquals(200, a.y);
        assertEquals(700, b.x);
        assertEquals(500, b.y);
        // Each centre gets its own colour.
        assertNotEquals(a.c, b.c);
    }

    @Test
    void spaceWithoutCentresChangesNothing() throws InterruptedException {
        press('r');
        // Both are copied so a change made by the key can be seen.
        int step = sketch.step;
        ArrayList<Integer> colours = new ArrayList<Integer>(sketch.colours);
        press(' ');
        assertEquals(step, sketch.step);
        assertTrue(sketch.centres.isEmpty());
        assertEquals(colours, sketch.colours);
    }

    @Test
    void spaceAssignsThenMovesCentres() throws InterruptedException {
        press('r');
        click(200, 150);
        click(600, 450);
        if(sketch.step == 1) // r keeps step: this press only passes the move step
            press(' ');
        press(' ');
        assertAssigned();

        // A centre added after assignment has no data until the next assign step.
        click(200, 450);
        KMeans.Centre late = sketch.centres.get(2);
        press(' ');
        assertEquals(2, sketch.step);
        // The move step puts each assigned centre at the mean of its points.
        for(KMeans.Centre c : sketch.centres.subList(0, 2)) {
            float sumX = 0, sumY = 0;
            for(int i : c.data) {
                sumX += sketch.dataX.get(i);
                sumY += sketch.dataY.get(i);
            }
            assertEquals(sumX/c.data.size(), c.x, 0.01);
            assertEquals(sumY/c.data.size(), c.y, 0.01);
        }
        assertNull(late.data);
        assertEquals(200, late.x);
        assertEquals(450, late.y);

        // The next assign step gives points to the late centre too, since it sits on the
        // lower-left cluster.
        press(' ');
        assertAssigned();
        assertFalse(late.data.isEmpty());
    }

    @Test
    void centreWithoutPointsKeepsItsPlace() throws InterruptedException {
        press('r');
        click(200, 150);
        click(200, 150); // the first of two equally near centres takes every point
        if(sketch.step == 1)
            press(' ');
        press(' ');
        // Two centres at the same place: the second gets no points.
        KMeans.Centre empty = sketch.centres.get(1);
        assertTrue(empty.data.isEmpty());
        // Moving a centre with no points must leave it where it was clicked.
        press(' ');
        assertEquals(200, empty.x);
        assertEquals(150, empty.y);
    }

    /** Each point has its nearest centre's colour and stands in that centre's data, and in no other. */
    static void assertAssigned() {
        assertEquals(1, sketch.step);
        // A total of exactly 200, with each point found in its nearest centre's data, means no
        // point sits in two lists.
        int assigned = 0;
        for(KMeans.Centre c : sketch.centres)
            assigned += c.data.size();
        assertEquals(200, assigned);
        for(int i=0; i<200; i++) {
            KMeans.Centre nearest = null;
            // Strict less-than keeps the earlier centre on a tie, the same rule the sketch is
            // expected to follow.
            for(KMeans.Centre c : sketch.centres)
                if(nearest == null || c.distance(sketch.dataX.get(i), sketch.dataY.get(i)) < nearest.distance(sketch.dataX.get(i), sketch.dataY.get(i)))
                    nearest = c;
            assertEquals(nearest.c, sketch.colours.get(i));
            assertTrue(nearest.data.contains(i));
        }
    }

    @Test
    void resetMakesNewDataWithoutCentres() throws InterruptedException {
        // Clicking first leaves a centre for the reset to clear; both upper and lower case reset.
        for(char key : new char[] { 'R', 'r' }) {
            click(400, 300);
            ArrayList<Float> before = new ArrayList<Float>(sketch.dataX);
            press(key);
            assertEquals(200, sketch.dataX.size());
            assertNotEquals(before, sketch.dataX);
            assertTrue(sketch.centres.isEmpty());
        }
    }

    @Test
    void unclusteredDataFillsTheCanvas() throws InterruptedException {
        // The flag lives on the shared sketch, so finally restores it before later tests run.
        sketch.CLUSTERED = false;
        try {
            press('r');
            assertEquals(200, sketch.dataX.size());
            int[] quarters = new int[4];
            for(int i=0; i<200; i++) {
                float x = sketch.dataX.get(i), y = sketch.dataY.get(i);
                assertTrue(x >= 0 && x <= 800 && y >= 0 && y <= 600);
                // Index is 0 or 1 for the left or right half, plus 2 for the lower half: (500,
                // 100) counts in quarter 1.
                quarters[(x < 400 ? 0 : 1) + (y < 300 ? 0 : 2)]++;
            }
            for(int n : quarters)
                assertTrue(n > 0);
        } finally {
            sketch.CLUSTERED = true;
        }
    }

    @Test
    void outputImageSavesEachClickAndStep() throws InterruptedException {
        press('r');
        // One click and one step should each save an image, numbered n+1 and n+2; from n=4 that is
        // out5.jpeg and out6.jpeg.
        int n = sketch.imageNumber;
        sketch.OUTPUT_IMAGE = true;
        try {
            click(300, 300);
            press(' ');
        } finally {
            sketch.OUTPUT_IMAGE = false;
        }
        for(int i=n+1; i<=n+2; i++) {
            File image = sketchPath.resolve("out" + i + ".jpeg").toFile();
            // Waits up to about 5 s for each file.
            for(int tries=0; tries<500 && !image.exists(); tries++)
                Thread.sleep(10); // the OpenGL renderer saves in the background
            assertTrue(image.exists(), image.getName());
        }
    }

    @Test
    void randomNormalHasMeanFromAndDeviationToMinusFrom() {
        // A fresh sketch that never runs is enough here, since only randomNormal is called.
        KMeans k = new KMeans();
        k.randomSeed(2);
        int draws = 5000;
        double sum = 0, squares = 0;
        for(int i=0; i<draws; i++) {
            float v = k.randomNormal(10, 13);
            sum += v;
            squares += v*v;
        }
        double mean = sum/draws;
        assertEquals(10, mean, 0.2);
        // Variance is the mean of the squares minus the squared mean; its root should be 13 − 10 =
        // 3.
        assertEquals(3, Math.sqrt(squares/draws - mean*mean), 0.2);
    }
}
