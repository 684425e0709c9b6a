/*
 * Buffers four insertion-ordered sample lists (processed and raw acceleration, processed and raw
 * magnetometer) and flattens them into fixed-size float arrays or matrices. The constructor fixes
 * three windows ending at the center bin. setMaxBin builds the zone and forward filters, so it
 * must run before toRowMatrix, toColumnMatrix or getForwardData. Each output comes from reducing a
 * stream of per-sample component streams, with the reduction counters serving as row and column
 * indexes. This relies on sequential streams in list order.
 */
package com.miletor.shared.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import recognition.SensorTracker;

/** The objective of this class is to buffer the incoming samples
 *
 */
public abstract class SensorDataBuffer {

    /**
     * Null until setMaxBin builds it from minBin and maxBin.
     */
    private ZoneFilter zoneFilter;

    private ForwardWindowFilter forwardFilter;

    /**
     * Output rows follow the order samples were added, not bin order.
     */
    private List<AccelSample> accelSamples = new ArrayList<>();

    private List<AccelSample> rawAccelSamples = new ArrayList<>();

    private List<AccelSample> magSamples = new ArrayList<>();

    private List<AccelSample> rawMagSamples = new ArrayList<>();

    public int sampleCount;

    /**
     * Set through setMaxBin, which also rebuilds the filters that depend on it; isInZone reads it
     * directly.
     */
    public int maxBin;

    /**
     * Lower zone bound and the top of the three windows; the windows are built once in the
     * constructor, so changing this later does not move them.
     */
    public int minBin;

    /**
     * All three windows end at minBin; the 64-wide one covers bins minBin-63 through minBin.
     */
    private WindowFilter window192Filter;

    private WindowFilter window64Filter;

    private WindowFilter window256Filter;

    protected SensorDataBuffer(int centerBin) {
        minBin = centerBin;
        window256Filter = new WindowFilter(minBin, 256);
        window192Filter = new WindowFilter(minBin, 192);
        window64Filter = new WindowFilter(minBin, 64);
    }


    /**
     * Three rows (Y, horizontal, total) by 312 sample columns of zone samples, corrected by means
     * and scale. 312 matches ZoneFilter's near + step + tail total, and columns past the last
     * sample stay zero.
     */
    public float[][] toRowMatrix(float[] means, float[] scale) {

        Stream<Stream<Float>> stream = streamZoneSamples(means, scale);

        // scaled float matrix
        float[][] scaledFloats = new float[3][312];

        // need to convert to primitive floats
        reduceIntoMatrix(stream, scaledFloats, true);

        return scaledFloats;
    }

    /**
     * Same values as toRowMatrix, laid out as 312 sample rows of three components.
     */
    public float[][] toColumnMatrix(float[] means, float[] scale) {
        Stream<Stream<Float>> stream = streamZoneSamples(means, scale);

        // scaled float matrix
        float[][] scaledFloats = new float[312][3];

        // need to convert to primitive floats
        reduceIntoMatrix(stream, scaledFloats, false);

        return scaledFloats;
    }

    private static Float nanToZero(Float val) {
        return val.isNaN() ? 0f : val.floatValue();

    }

    /** Adjusts all values according to supplied means and scales
     *
     * @param means the fitted means
     * @param scales the fitted scales
     * @param data the unadjusted data
     * @return transformed data
     */
    private static Stream<Float> correctedStream(float[] means, float[] scales, Stream<Float> data) {

        // The reduce is used only for its running index: each value reaches addCorrected with its
        // position 0, 1 or 2, which selects the matching means and scales entry. The combiner
        // matters only for parallel streams.
        Stream.Builder<Float> correctedStream = Stream.builder();

        // need to convert to primitive floats
        data.reduce(0,
                (counter, floatVal) -> addCorrected(correctedStream, means, scales, counter, floatVal),
                (counter1, counter2) -> addStreamCounts(counter1, counter2));

        return correctedStream.build();
    }

    private static Stream<Float> nanToZeroStream( Stream<Float> stream) {
        return stream.map(val -> nanToZero(val));
    }

    /**
     * Fixes the component order for every Y/horizontal/total output: Y, then horizontal, then
     * total.
     */
    private static Stream<Float> horizontalTotalStream(AccelSample accelSample) {
        return Stream.of(accelSample.accelY, accelSample.horizontal, accelSample.total);
    }

    /** @return Stream of accelerometer sample scalar components within the zone
     *
     */
    private Stream<Stream<Float>> streamZoneSamples(float[] means, float[] scale) {
        Function<Stream<Float>, Stream<Float>> cz = correction(means, scale);

        Stream<Stream<Float>> stream = accelSamples.stream()
                .filter(zoneFilter)
                .map(accelSample -> horizontalTotalStream(accelSample))
                .map(cz);

        return stream;

    }

    private static Function<Stream<Float>, Stream<Float>> correction(float[] means, float[] scale) {
        return correctionStream -> correctedStream(means, scale, correctionStream);
    }

    private Stream<Stream<Float>> streamWindow256() {
        Stream<Stream<Float>> stream = accelSamples.stream()
                .filter(window256Filter)
                .map(accelSample -> horizontalTotalStream(accelSample))
                .map(floats -> nanToZeroStream(floats));

        return stream;
    }
    private Stream<Stream<Float>> streamForward() {
        Stream<Stream<Float>> stream = accelSamples.stream()
                .filter(forwardFilter)
                .map(accelSample -> horizontalTotalStream(accelSample))
                .map(floats -> nanToZeroStream(floats));

        return stream;
    }

    private Stream<Stream<Float>> streamWindow64() {
        Stream<Stream<Float>> stream = accelSamples.stream()
                .filter(window64Filter)
                .map(accelSample -> horizontalTotalStream(accelSample))
                .map(floats -> nanToZeroStream(floats));

        return stream;
    }

    private static Float yValue(AccelSample accelSample) {
        return accelSample.accelY;
    }

    private static Float horizontalValue(AccelSample accelSample) {
        return accelSample.horizontal;
    }

    private static Float totalValue(AccelSample accelSample) {
        return accelSample.total;
    }

    private Stream<Stream<Float>> streamWindow64Components() {
        double[] accelYDoubles = toDoubleArray(
                accelSamples.stream()
                        .filter(window64Filter)
                        .map(accelSample -> yValue(accelSample))
                        .collect(Collectors.toList()));

        double[] accelHorizontalDoubles = toDoubleArray(
                accelSamples.stream()
                        .filter(window64Filter)
                        .map(accelSample -> horizontalValue(accelSample))
                        .collect(Collectors.toList()));

        double[] accelTotalDoubles = toDoubleArray(
                accelSamples.stream()
                        .filter(window64Filter)
                        .map(accelSample -> totalValue(accelSample))
                        .collect(Collectors.toList()));

        Stream<Integer> streamForChange = IntStream.range(0, accelYDoubles.length).boxed();

        Stream<Stream<Float>> stream = streamForChange
                .map(index -> componentsAt(accelYDoubles, accelHorizontalDoubles, accelTotalDoubles, index));

        return stream;
    }

    /**
     * With minBin 100 and maxBin 200, the zone spans bins 26 to 417 and the forward window spans
     * 201 to 264.
     */
    public void setMaxBin(int maxBin) {
        this.maxBin = maxBin;
        zoneFilter = new ZoneFilter(minBin, maxBin);
        forwardFilter = new ForwardWindowFilter(maxBin);
    }

    abstract protected double[] toDoubleArray(List<Float> floats);

    private static Stream<Float> accelXyzStream(AccelSample accelSample) {
        return Stream.of(accelSample.accelX, accelSample.accelY, accelSample.accelZ);
    }

    private static Stream<Float> magXyzStream(AccelSample accelSample) {
        return Stream.of(accelSample.accelX, accelSample.accelY, accelSample.accelZ);
    }

    private static Stream<Float> componentsAt(double[] accelYDoubles,
                                              double[] accelHorizontalDoubles, double[] accelTotalDoubles, Integer idx) {
        return Stream.of((float) accelYDoubles[idx], (float) accelHorizontalDoubles[idx], (float) accelTotalDoubles[idx]);
    }

    /**
     * Counts each zone sample as it is mapped, so the caller knows how many rows were written.
     * Width 1 yields only the total; any other width yields x, y, z.
     */
    private static Stream<Float> countedStream(AtomicInteger totalCounter, int width, AccelSample accelSample) {
        totalCounter.getAndIncrement();
        return width == 1 ? Stream.of(accelSample.total) :
                accelXyzStream(accelSample);
    }

    public float[] getAccelerationData() {
        return getSensorData(SensorTracker.SensorType.ACCELERATION);
    }

    public float[] getMagnetometerData() {
        return getMagnetometerDataOf(SensorTracker.SensorType.MAGNETOMETER);
    }

    /**
     * Takes every buffered sample with no window and no NaN replacement, so the array holds
     * exactly three floats per sample in x, y, z order.
     */
    public float[] getMagnetometerDataOf(SensorTracker.SensorType sampleType) {

        List<AccelSample> accelSamples;
        switch (sampleType) {
            case MAGNETOMETER:
                accelSamples = magSamples;
                break;
            case RAW:
                accelSamples = rawMagSamples;
                break;
            default:
                throw new IllegalArgumentException("unsupported sensor data type " + sampleType);
        }

        // create a stream from the xyz components of the buffered samples
        Stream<Stream<Float>> jointStream = accelSamples.stream()
                .map(accelSample -> magXyzStream(accelSample));

        // array of float primitives
        float[] accelData = new float[accelSamples.size() * 3];

        reduceIntoArray(jointStream, accelData, 3, false);

        return accelData;
    }

    /**
     * NaN always becomes 0. If either array is null the value passes through; otherwise it becomes
     * scales[i] * (value - means[i]), where i is the component position. For example, horizontal 3
     * with means[1] 1 and scales[1] 2 gives 4. Both arrays need at least three entries.
     */
    private static Integer addCorrected(Stream.Builder builder, float[] means, float[] scales, Integer counter, Float curVal) {

        float adjustedVal = curVal.isNaN() ? 0f :
                means == null || scales == null ?
                        curVal
                        : scales[counter] * (curVal - means[counter]);

        builder.add(adjustedVal);
        return counter + 1;
    }

    private static Integer addStreamCounts(Integer counter1, Integer counter2) {
        counter1 += counter2;
        return counter1;
    }

    /**
     * Writes x, y, z of each sample in the 64-bin window, interleaved as x0 y0 z0 x1 ..., with NaN
     * written as zero. Fewer samples leave trailing zeros rather than gaps, and past 64 rows the
     * write throws ArrayIndexOutOfBoundsException.
     */
    public float[] getSensorData(SensorTracker.SensorType sampleType) {

        List<AccelSample> dataList;
        switch (sampleType) {
            case ACCELERATION:
                dataList = accelSamples;
                break;
            case RAW:
                dataList = rawAccelSamples;
                break;
            default:
                throw new IllegalArgumentException("unsupported sensor data type " + sampleType);
        }

        // create a stream from the individual buffered accel samples within the 64-bin window
        Stream<Stream<Float>> jointStream = dataList.stream()
                .filter(window64Filter)
                .map(accelSample -> accelXyzStream(accelSample))
                .map(xyzStream -> nanToZeroStream(xyzStream));

        // array may be pre-sized to be larger than the actual set of data when void samples are encountered.
        float[] accelData = new float[192];

        reduceIntoArray(jointStream, accelData, 3, false);

        return accelData;
    }


    /**
     * Same interleaving as getWindow64Data, but over the 256-bin window, hence 768 slots.
     */
    public float[] getWindow256Data() {

        Stream<Stream<Float>> jointStream = streamWindow256();

        float[] accelData = new float[768];

        reduceIntoArray(jointStream, accelData, 3, false);

        return accelData;
    }

    /**
     * Removes RAW from the caller's set as a side effect, then switches on the lowest-ordinal
     * remaining type. A set holding nothing else fails at findFirst().get() with
     * NoSuchElementException.
     */
    public float[] getFilteredSensorData(EnumSet sampleTypes) {

        // check if get raw samples
        boolean useRaw = sampleTypes.remove(SensorTracker.SensorType.RAW);

        // size of data elements
        int sampleWidth = 1;
        List<AccelSample> slist = null;
        switch ((SensorTracker.SensorType)sampleTypes.stream().findFirst().get()) {
            // ACCELERATION falls through to reuse TOTAL_ACCELERATION's list choice but keeps width
            // 3; TOTAL_ACCELERATION keeps width 1 and yields totals only.
            case ACCELERATION:
                sampleWidth = 3;
            case TOTAL_ACCELERATION:
                slist = useRaw  ? rawAccelSamples : accelSamples;
                break;
            case MAGNETOMETER:
                sampleWidth = 3;
                slist = useRaw ? rawMagSamples : magSamples;
                break;
            default:
                throw new IllegalArgumentException("unsupported sensor data type " + sampleTypes);
        }

        AtomicInteger totalCounter = new AtomicInteger();
        int width = sampleWidth;

        // counts the total number of samples used to populate the array
        Stream<Stream<Float>> jointStream = slist.stream()
                .filter(sample -> isInZone(sample))
                .map(accelSample -> countedStream(totalCounter, width, accelSample));

        // array may be pre-sized to be larger than the actual set of data when void samples are encountered.
        float[] accelDataFloats = new float[slist.size() * sampleWidth];

        // The counter is read only after this terminal reduce, so it holds the zone sample count:
        // with 10 buffered samples, 4 in the zone and width 3, 30 slots are trimmed to 12. NaN
        // values are kept as they are.
        reduceIntoArray(jointStream, accelDataFloats, sampleWidth, false);

        // truncate from the end to remove the unused storage
        accelDataFloats = Arrays.copyOfRange(accelDataFloats, 0, totalCounter.get() * sampleWidth);

        return accelDataFloats;
    }

    /**
     * These four combiners serve the index-counting reduces and only come into play on parallel
     * streams.
     */
    private static Integer addRowCounts(Integer counter1, Integer counter2) {
        counter1 += counter2;
        return counter1;
    }

    private static Integer addCounts(Integer counter1, Integer counter2) {
        counter1 += counter2;
        return counter1;
    }

    private static Integer addMatrixCounts(Integer counter1, Integer counter2) {
        counter1 += counter2;
        return counter1;
    }

    private static Integer addWindowCounts(Integer counter1, Integer counter2) {
        counter1 += counter2;
        return counter1;
    }

    /**
     * Component-major layout: 64 Y values first, then 64 horizontals, then 64 totals. Sample 2's
     * horizontal therefore lands at 1*64+2 = 66.
     */
    public float[] getForwardData() {

        Stream<Stream<Float>> stream = streamForward();

        // array may be pre-sized to be larger than the actual set of data when void samples are encountered.
        float[] accelData = new float[192];

        reduceIntoArray(stream, accelData, 64, true);

        return accelData;
    }

    public float[] getWindow64Components() {

        Stream<Stream<Float>> jointStream = streamWindow64Components();

        float[] accelData = new float[192];

        reduceIntoArray(jointStream, accelData, 3, false);

        return accelData;
    }

    /**
     * Interleaved Y, horizontal, total of the 64-bin window with NaN as zero; e.g. sample 1's
     * total sits at 1*3+2 = 5.
     */
    public float[] getWindow64Data() {
        Stream<Stream<Float>> stream = streamWindow64();

        // array may be pre-sized to be larger than the actual set of data when void samples are encountered.
        float[] accelData = new float[192];

        reduceIntoArray(stream, accelData, 3, false);

        return accelData;
    }

    /**
     * Same values as getWindow64Data in getForwardData's component-major layout.
     */
    public float[] getWindow64DataColumnMajor() {
        Stream<Stream<Float>> stream = streamWindow64();

        // array may be pre-sized to be larger than the actual set of data when void samples are encountered.
        float[] accelData = new float[192];

        reduceIntoArray(stream, accelData, 64, true);

        return accelData;
    }


    /**
     * A plain range (minBin, maxBin], unlike ZoneFilter's three zones; before setMaxBin, maxBin is
     * 0.
     */
    private boolean isInZone(AccelSample accelSample) {
        return accelSample.bin > minBin && accelSample.bin <= maxBin;
    }


    /**
     * Appends without checking bins or duplicates.
     */
    public void addAccel(AccelSample accelSample) {
        accelSamples.add(accelSample);
    }

    public void addRawAccel(AccelSample accelSample) {
        rawAccelSamples.add(accelSample);
    }

    public void addMagnetometer(AccelSample accelSample) {
        magSamples.add(accelSample);
    }

    public void addRawMagnetometer(AccelSample accelSample) {
        rawMagSamples.add(accelSample);
    }

    /**
     * counter1 is the sample index and counter2 the component index. Row-dominant stores
     * component-major and otherwise sample-major, so dim must be the sample capacity in the first
     * case and the component count in the second. Returns the next component index.
     */
    private static Integer storeFlatCell(boolean isRowDominant, float[] data, int dim, Integer counter1, Integer counter2, Float floatVal) {
        if (isRowDominant) {
            data[counter2 * dim + counter1] = floatVal;
        } else {
            data[counter1 * dim + counter2] = floatVal;
        }
        counter2++;
        return counter2;
    }

    /**
     * Row-dominant puts each component in row counter2 and each sample in column counter1, giving
     * the 3 x 312 layout; otherwise samples become rows.
     */
    private static Integer storeMatrixCell(boolean isRowDominant, float[][] data, Integer counter1, Integer counter2, Float floatVal) {
        if (isRowDominant) {
            data[counter2][counter1] = floatVal;
        } else {
            data[counter1][counter2] = floatVal;
        }
        counter2++;
        return counter2;
    }

    private static Integer storeMatrixRow(boolean isRowDominant, float[][] data, Integer counter1, Stream<Float> s) {
        s.reduce(0,
                (counter2, floatVal) -> storeMatrixCell(isRowDominant, data, counter1, counter2, floatVal),
                (c1,c2) -> addRowCounts(c1,c2));
        return counter1 + 1;
    }

    private void reduceIntoMatrix(Stream<Stream<Float>> stream, float[][] data, boolean isRowDominant) {
        stream
                .reduce(0,
                        (counter1, rowStream) -> storeMatrixRow(isRowDominant, data, counter1, rowStream),
                        (counter1,counter2) -> addMatrixCounts(counter1,counter2));
    }

    private static Integer storeFlatRow(boolean isRowDominant, float[] data, int dim, Integer counter1, Stream<Float> s) {
        s.reduce(0,
                (counter2, floatVal) -> storeFlatCell(isRowDominant, data, dim, counter1, counter2, floatVal),
                (c1,c2) -> addWindowCounts(c1,c2));
        return counter1 + 1;
    }

    /**
     * The outer reduce's running value is the sample index, and positions follow encounter order,
     * so these streams must stay sequential.
     */
    private void reduceIntoArray(Stream<Stream<Float>> stream, float[] data, int dim, boolean isRowDominant) {
        stream
                .reduce(0,
                        (counter1, rowStream) -> storeFlatRow(isRowDominant, data, dim, counter1, rowStream),
                        (counter1, counter2) -> addCounts(counter1, counter2));
    }

    /**
     * Null means and scales skip scaling and only replace NaN with zero; setMaxBin must still have
     * run.
     */
    public float[][] toRowMatrixDefault() {
        return toRowMatrix(null, null);
    }
}
