// Stand-in for Minecraft's RandomSource, written for Jeremi's Tensura's calls; not the real library.
package net.minecraft.util;

import java.util.Optional;
import java.util.Random;

/** Random numbers backed by java.util.Random. */
public interface RandomSource {
    /** The host's seed setting -Djt.seed=N (or JT_SEED=N), so that the same host lines repeat a run; null: unseeded. */
    Long SEED = Optional.ofNullable(System.getProperty("jt.seed", System.getenv("JT_SEED"))).map(Long::valueOf).orElse(null);
    Random SEEDS = SEED == null ? new Random() : new Random(SEED);

    static RandomSource create() {
        return create(SEEDS.nextLong());
    }

    /** A level's or entity's source: from the seed setting and its key alone, not from how many sources came before. */
    static RandomSource forKey(String key) {
        return SEED == null ? create() : create(new Random(SEED ^ key.hashCode()).nextLong());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }

            @Override
            public void setSeed(long seed) {
                random.setSeed(seed);
            }
        };
    }

    int nextInt();

    int nextInt(int bound);

    default int nextInt(int origin, int bound) {
        return origin >= bound ? origin : origin + nextInt(bound - origin);
    }

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    void setSeed(long seed);

    default double triangle(double center, double spread) {
        return center + spread * (nextDouble() - nextDouble());
    }
}
