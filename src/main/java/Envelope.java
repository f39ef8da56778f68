/**
 * A height curve over time: the ball's flight for lofted passes and shots (BaseScreen.createTrack makes one
 * from the shared shape 0). The shape's times run 0 to 1 over the length, its levels 0 to 1 of the peak.
 */
public final class Envelope {

    // Shared shapes made by init(count): shape i is a bump whose top is at (i + 1) / (count + 1) of the length.
    static float[][] times;
    static float[][] levels;

    private final float[] shapeTimes;
    private final float[] shapeLevels;
    private float length = 1F;
    private float peak;

    Envelope(float[] times, float[] levels) {
        shapeTimes = times;
        shapeLevels = levels;
    }

    static void init(int count) {
        times = new float[count][];
        levels = new float[count][];
        for (int i = 0; i < count; i++) {
            times[i] = new float[]{0F, (i + 1) / (float) (count + 1), 1F};
            levels[i] = new float[]{0F, 1F, 0F};
        }
    }

    // length in frames; peak in 1/4096 pixel, so 32768 is 8 pixels.
    void setPoint(float length, float peak) {
        this.length = Math.max(length, 1F);
        this.peak = peak;
    }

    // The height in pixels at frame f of the flight.
    float value(float f) {
        float u = f / length;
        if (u <= 0F || u >= 1F) {
            return 0F;
        }
        int i = 1;
        while (i < shapeTimes.length - 1 && shapeTimes[i] < u) {
            i++;
        }
        float t0 = shapeTimes[i - 1];
        float k = (u - t0) / (shapeTimes[i] - t0);
        return (shapeLevels[i - 1] + (shapeLevels[i] - shapeLevels[i - 1]) * k) * peak / 4096F;
    }

    boolean done(float f) {
        return f >= length;
    }
}
