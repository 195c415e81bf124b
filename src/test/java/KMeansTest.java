import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives one running sketch the way Processing delivers input; never calls exit(), which ends the JVM.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class KMeansTest {
    @TempDir
    static Path sketchPath;
    static KMeans sketch;

    @BeforeAll
    static void start() throws InterruptedException {
        sketch = new KMeans();
        sketch.randomSeed(1);
        PApplet.runSketch(new String[] { "--sketch-path=" + sketchPath, "KMeans" }, sketch);
        waitFrames(1);
    }

    static void waitFrames(int frames) throws InterruptedException {
        int target = sketch.frameCount + frames;
        for(int i=0; i<1000 && sketch.frameCount < target; i++)
            Thread.sleep(10);
        assertTrue(sketch.frameCount >= target, "the sketch is not drawing");
    }

    @Test
    @Order(1)
    void startMakesFourGreyClusters() {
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
}
