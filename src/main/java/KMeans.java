/*
 * Interactive k-means clustering demo: setup scatters points as four Gaussian blobs or uniformly,
 * mouse clicks add cluster centres, and each space press advances the algorithm by one half-step.
 * Assignment half-steps recolour every point with its nearest centre's colour and record its index
 * in that centre's data list; update half-steps move each centre to the mean of its recorded
 * points. All state lives in shared fields, and drawData repaints points and centres after every
 * change, optionally saving a numbered frame.
 */
import java.util.ArrayList;

import processing.core.PApplet;

public class KMeans extends PApplet {
    int NUM_POINTS = 200;
    boolean CLUSTERED = true; // If clustered, use a different set of data
    boolean OUTPUT_IMAGE = false;
    int imageNumber = 0;
    String imageType = ".jpeg";

    /**
     * Parallel lists indexed by point number; step and drawData read the first NUM_POINTS entries,
     * so the generators must fill exactly that many.
     */
    ArrayList<Float> dataX = new ArrayList<Float>(NUM_POINTS);
    ArrayList<Float> dataY = new ArrayList<Float>(NUM_POINTS);
    ArrayList<Float> dataZ = new ArrayList<Float>(NUM_POINTS);
    ArrayList<Integer> colours = new ArrayList<Integer>(NUM_POINTS);

    ArrayList<Centre> centres = new ArrayList<Centre>();
    /**
     * Half-step state: 0 and 2 both mean assignment comes next, 1 means the centre update comes
     * next.
     */
    int step = 0;

    class Centre {
        float x,y,z;
        int c;
        /**
         * Indices into dataX/dataY; stays null until the centre's first assignment pass.
         */
        ArrayList<Integer> data = null;

        Centre(float x, float y, int c) {
            this.x = x;
            this.y = y;
            this.c = c;
        }

        Centre(float x, float y, float z, int c) {
            this(x,y,c);
            this.z = z;
        }

        public float distance(float x, float y, float z) {
            return PApplet.dist(x, y, z, this.x, this.y, this.z);
        }

        public float distance(float x, float y) {
            return PApplet.dist(x, y, this.x, this.y);
        }

        /**
         * Averages only x and y; z is left unchanged, which matches data whose z is always 0.
         */
        public float[] findCentrePoint() {
            // No points have no mean: the centre stays where it is.
            if(data.isEmpty())
                return new float[]{x, y};
            float sumX = 0;
            float sumY = 0;
            for(Integer index : data) {
                sumX += dataX.get(index);
                sumY += dataY.get(index);
            }
            return new float[]{sumX/data.size(), sumY/data.size()};
        }

    }

    public void settings() {
        // The width and height that the data generators read come from this size.
        size(800,600,P2D);
    }

    public void setup() {
        if(CLUSTERED)
            makeClusteredData();
        else
            makeRandomData();

        drawData();
    }

    public void draw() {

    }

    public void step() {
        imageNumber ++;

        if(centres.isEmpty()) {
            println("No cluster centres, cannot step algorithm");
            return;
        }

        if(step == 0 || step == 2) {

            // Remove all data from centre sets
            for(Centre c : centres) {
                c.data = new ArrayList<Integer>();
            }

            // Classify each data to the nearest centre
            for(int i=0; i<NUM_POINTS; i++) {
                float distance;
                // Start value larger than the 800x600 window's diagonal of 1000.
                float minDistance = 99999;
                Centre nearestCentre = null;

                for(Centre c : centres) {
                    // Clicked centres and all points have z = 0, so this 3D distance equals the
                    // plain 2D distance.
                    distance = c.distance(dataX.get(i), dataY.get(i), dataZ.get(i));
                    if(distance < minDistance) {
                        minDistance = distance;
                        nearestCentre = c;
                    }
                }
                assert nearestCentre != null;

                colours.set(i, nearestCentre.c);
                nearestCentre.data.add(i);
            }

            step = 1;

        } else if(step == 1) {

            // Set centre coordinates to average of each data set
            for(Centre c : centres) {
                // A centre clicked in after the last assignment pass has no point set yet and
                // keeps its position.
                if(c.data == null)
                    continue;

                float[] newCentre = c.findCentrePoint();
                c.x = newCentre[0];
                c.y = newCentre[1];
            }

            // Setting 2 rather than 0 makes the next press reassign points to the moved centres.
            step = 2;
        }

        drawData();
    }

    public void mouseClicked() {
        println("Mouse clicked: " + mouseX + "," + mouseY);

        // Random colour; points assigned to this centre take it on.
        int colour = color(PApplet.parseInt(random(0, 255)), PApplet.parseInt(random(0, 255)), PApplet.parseInt(random(0, 255)));
        // The two-coordinate constructor leaves z at 0.
        centres.add(new Centre(mouseX, mouseY, colour));
        fill(colour);
        ellipse(mouseX,mouseY, 20, 20);

        if(OUTPUT_IMAGE) {
            imageNumber++;
            save("out" + imageNumber + imageType);
        }
    }

    public void keyPressed() {
        println("Received key '" + key + "'");
        if(key == ' ') { // space bar
            step();
        } else if (key == 'R' || key == 'r') {
            // Fresh lists are needed because the generators append rather than overwrite.
            dataX = new ArrayList<Float>(NUM_POINTS);
            dataY = new ArrayList<Float>(NUM_POINTS);
            dataZ = new ArrayList<Float>(NUM_POINTS);
            colours = new ArrayList<Integer>(NUM_POINTS);

            centres = new ArrayList<Centre>();

            if(CLUSTERED)
                makeClusteredData();
            else
                makeRandomData();

            drawData();
        }
    }

    public void drawData() {
        background(100);
        for(int i=0; i<NUM_POINTS; i++) {
            pushMatrix();
            fill(colours.get(i));
            translate(dataX.get(i), dataY.get(i));
            ellipse(0,0,10,10);
            popMatrix();
        }
        for(Centre c : centres) {
            fill(c.c);
            ellipse(c.x, c.y,20,20);
        }

        if(OUTPUT_IMAGE)
            save("out"+imageNumber+imageType);
    }

    public void makeRandomData() {
        for(int i=0; i<NUM_POINTS; i++) {
            dataX.add(random(0,width));
            dataY.add(random(0,height));
            dataZ.add(0f);
            colours.add(color(100,100,100));
        }
    }

    public void makeClusteredData() {
        // Quadrant centres; at 800x600 the blobs sit at (200,150), (200,450), (600,450) and
        // (600,150).
        int[] xCentres = new int[]{width/4, width*3/4};
        int[] yCentres = new int[]{height/4, height*3/4};
        float centreX = 0, centreY = 0;
        // 200/4 = 50 points per blob, so four blobs give the 200 entries the other methods read.
        int pointsPerCluster = NUM_POINTS/4;
        // Standard deviations: 96 pixels across and 72 down at 800x600.
        float xScale = width*0.12f;
        float yScale = height*0.12f;

        for(int k=0; k<4; k++) {
            switch (k) {
                case 0:
                    centreX = xCentres[0];
                    centreY = yCentres[0];
                    break;
                case 1:
                    centreX = xCentres[0];
                    centreY = yCentres[1];
                    break;
                case 2:
                    centreX = xCentres[1];
                    centreY = yCentres[1];
                    break;
                case 3:
                    centreX = xCentres[1];
                    centreY = yCentres[0];
                    break;
            }

            for (int i = 0; i < pointsPerCluster; i++) {
                float randomX = randomNormal(centreX, centreX+xScale);
                float randomY = randomNormal(centreY, centreY+yScale);

                dataX.add(randomX);
                dataY.add(randomY);
                dataZ.add(0f);
                colours.add(color(100, 100, 100));
            }
        }
    }

    /*
        Random numbers in a normal distribution (polar Box-Muller method)
    */
    public float randomNormal(float from, float to) {
        // Gaussian distributed random variable with mean 'from' and standard deviation (to - from)

        float x1 = 1, x2 = 1, w = 2;

        // Rejection sampling: draws a point in the square until it lands inside the unit circle; w
        // starts at 2 so the loop runs at least once.
        while(w >= 1.0) {
            x1 = random(-1,1);
            x2 = random(-1,1);
            w = x1*x1 + x2*x2;
        }

        // x1*sqrt(-2 ln w / w) is a standard normal value (x2's twin value is discarded), then
        // scaled by (to - from) and shifted by from, so randomNormal(200, 296) gives mean 200,
        // deviation 96.
        return (x1 * sqrt( -2.0f*log(w)/w)) * (to - from) + from;
    }

    public static void main(String args[]) {
        // The sketch class name comes first, followed by any command-line arguments.
        String[] appletArgs = new String[] { "KMeans" };
        if (args != null) {
            PApplet.main(PApplet.concat(appletArgs, args));
        } else {
            PApplet.main(appletArgs);
        }
    }
}
