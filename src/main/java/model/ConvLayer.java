/*
 * Implements a 2-D convolution layer over Tensor inputs. forward slides each filter over the
 * zero-padded input with the configured stride and sums over all input depths, giving one output
 * channel per filtersPerDepth. It then adds a per-position bias through the Graph. When the Graph
 * asks for backprop, forward registers a closure that turns output gradients into filter and input
 * gradients, either inline or through one pool task per output channel. The filter array, the bias
 * tensor, the two task arrays and the pool are shared state that the constructor and loadState
 * size from filtersPerDepth and inDepth.
 */
package model;

import pelnotec.Graph;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import matrix.Matrix;
import matrix.Tensor;

public class ConvLayer
    implements TensorLayer {

    /**
     * Step in input cells between neighbouring output cells. It is used in forward indexing and to
     * spread output gradients apart in backprop.
     */
    private int stride;
    /**
     * Zero border added on each side of the input. Input positions that fall in this border are
     * skipped rather than read.
     */
    private int pad;
    private int inWidth;
    private int inHeight;
    private int inDepth;
    private int filterWidth;
    private int filterHeight;
    private int filtersPerDepth;
    private int outWidth;
    private int outHeight;
    /**
     * Filter for output channel i and input depth j sits at index i * inDepth + j. Each filter is
     * filterHeight rows by filterWidth columns.
     */
    private Matrix[] filters;
    /**
     * Holds one outHeight by outWidth matrix per output channel, so every output position has its
     * own bias value rather than one value per channel.
     */
    private Tensor bias;

    // Safe to share, as this is only used single-threaded
    private Matrix patchedGradient;

    /**
     * Chooses between the inline loops and the pool tasks, both in forward and in the backprop
     * closure. The closure reads it when it runs, not when it is registered.
     */
    private boolean multithreading = false;
    /**
     * Pool size. getCores reports it only while multithreading is on.
     */
    private int cores = 1;
    private ThreadPoolExecutor threadPool;

    /**
     * One reusable forward task per output channel. forward overwrites each task's input and
     * result fields before submitting it, so two forward calls on one layer must not run at the
     * same time.
     */
    private FilterThread[] tasks;
    /**
     * One reusable backprop task per output channel. The closure overwrites each task's fields
     * before submitting it, just as forward does for tasks.
     */
    private BackpropThread[] backpropTasks;

    /**
     * Builds the layer as the serial constructor does, then attaches a fixed pool of cores threads
     * and the requested multithreading flag.
     */
    public ConvLayer(int inWidth, int inHeight, int inDepth, int filterWidth,
            int filterHeight, int numFiltersPerDepth, int stride, int pad,
            double initParamsStdDev, Random rng, boolean multithreading, int cores) {
        this(inWidth, inHeight, inDepth, filterWidth, filterHeight, numFiltersPerDepth,
                stride, pad, initParamsStdDev, rng);

        // The delegated constructor ends by forcing multithreading to false, so the flag can only
        // be set after it returns.
        this.multithreading = multithreading;
        threadPool = newThreadPool(cores);
        this.cores = cores;
    }

    /**
     * Builds weights, bias and task objects, but no thread pool; threadPool stays null until
     * setCores or setMultithreading(true).
     */
    public ConvLayer(int inWidth, int inHeight, int inDepth, int filterWidth,
            int filterHeight, int numFiltersPerDepth, int stride, int pad,
            double initParamsStdDev, Random rng) {
        this.stride = stride;
        this.pad = pad;
        this.inWidth = inWidth;
        this.inHeight = inHeight;
        this.inDepth = inDepth;
        this.filterHeight = filterHeight;
        this.filterWidth = filterWidth;
        this.filtersPerDepth = numFiltersPerDepth;

        // Output size uses integer division, so a stride that does not divide evenly drops the
        // last partial step. Example: width 5, pad 1, filter 3, stride 2 gives (5 + 2 - 3) / 2 + 1
        // = 3, and width 6, pad 0, filter 3, stride 2 gives 3 / 2 + 1 = 2.
        this.outWidth = (inWidth + pad * 2 - filterWidth) / stride + 1;
        this.outHeight = (inHeight + pad * 2 - filterHeight) / stride + 1;

        // Holds inDepth filters for each output channel, laid out channel-major so a channel's
        // filters are contiguous.
        this.filters = new Matrix[numFiltersPerDepth * inDepth];
        for (int i = 0; i < filters.length; i++)
            filters[i] = Matrix.rand(filterHeight, filterWidth, initParamsStdDev,
                    rng);

        tasks = new FilterThread[numFiltersPerDepth];

        for (int i = 0; i < numFiltersPerDepth; i++) {
            tasks[i] = new FilterThread(i);
        }

        // Tensor takes width, height, depth while Matrix takes rows, cols, so each bias slice is
        // outHeight by outWidth like an output slice.
        bias = new Tensor(outWidth, outHeight, filtersPerDepth);

        for (int i = 0; i < bias.getDepth(); i++) {
            bias.setMatrixAt(i, Matrix.uniform(outHeight, outWidth, 0.0));

            // Initialize Biaseses manually
            for (int j = 0; j < bias.getMatrixAt(i).w.length; j++) {
                // Each bias entry is a Gaussian draw scaled by initParamsStdDev, the same value
                // passed to Matrix.rand for the filters.
                bias.getMatrixAt(i).w[j] = rng.nextGaussian() * initParamsStdDev;
            }
        }

        backpropTasks = new BackpropThread[numFiltersPerDepth];

        for (int i = 0; i < numFiltersPerDepth; i++) {
            backpropTasks[i] = new BackpropThread(i);
        }

        // Forcing false here means a layer built with this constructor alone never submits to its
        // null pool.
        multithreading = false;
    }

    /**
     * Stores the given matrix itself, not a copy. A matrix of the wrong shape, or an index at or
     * past the filter count, is ignored without any error.
     */
    public void setFilter(int indx, Matrix filter) {
        if (filter.rows != filterHeight || filter.cols != filterWidth) return;
        if (indx >= filters.length) return;

        filters[indx] = filter;
    }

    /**
     * Returns the stored matrix, so changes to its weights change the layer.
     */
    public Matrix getFilter(int indx) {
        return filters[indx];
    }

    /**
     * Backprop for one output channel. It writes filter gradients only to that channel's filters
     * (indices numi * inDepth to numi * inDepth + inDepth - 1) and input gradients only to its own
     * t2, so concurrent tasks never write the same memory; t3, the forward input, is only read.
     */
    private class BackpropThread
        implements Runnable {

        private int numi;
        private Matrix patchedGrad;
        private Matrix toReturn;
        private Tensor t2;
        private Tensor t3;

        private BackpropThread(int i) {
            numi = i;
        }

        @Override
        public void run()
        {
            // backpropThreaded
            this.patchedGrad = new Matrix(inHeight + pad * 2 - filterHeight + 1,
                    inWidth + pad * 2 - filterWidth + 1);

            for (int i = 0; i < toReturn.cols; i++) {
                for (int j = 0; j < toReturn.rows; j++) {
                    patchedGrad.setDW(j * stride, i * stride, toReturn.getDW(j, i));
                }
            }

            for (int numj = 0; numj < inDepth; numj++)
            {
                // Uses the same filter layout as forward, so this task touches only its own
                // channel's filters.
                int filterIndx = numi * inDepth + numj;
                for (int k = 0; k < patchedGrad.rows; k++)
                {
                    for (int l = 0; l < patchedGrad.cols; l++)
                    {
                        double w2 = patchedGrad.getDW(k, l);
                        for (int m = 0; m < filterHeight; m++)
                        {
                            for (int n = 0; n < filterWidth; n++)
                            {
                                // k already equals an output row times stride, so k + m - pad is
                                // the same input row that forward computed as k * stride + m -
                                // pad.
                                int y2 = k + m - pad;
                                int x2 = l + n - pad;

                                // Positions in the padding border received zeros in forward, so
                                // they get no gradient in either direction.
                                if (y2 < 0
                                    || x2 < 0
                                    || y2 >= inHeight
                                    || x2 >= inWidth)
                                    continue;

                                // dL/dfilter accumulates input value times output gradient, while
                                // dL/dinput accumulates filter weight times output gradient. Both
                                // add onto existing dW, so repeated backward runs sum.
                                filters[filterIndx]
                                    .setDW(m,
                                                    n,
                                                    filters[filterIndx].getDW(m, n)
                                                        + w2 *
                                                        t3.getMatrixAt(numj).getW(y2,
                                                                x2));
                                t2.getMatrixAt(numj)
                                    .setDW(y2,
                                                x2,
                                                t2.getMatrixAt(numj)
                                                    .getDW(y2, x2)
                                                        + w2 *
                                                        filters[filterIndx].getW(m,
                                                                n));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Forward work for output channel i. The res allocated in the constructor is replaced by
     * forward with the real output slice before each submit.
     */
    private class FilterThread
        implements Runnable {

        private int i;
        private Matrix res;
        private Tensor t;

        private FilterThread(int i) {
            this.res = new Matrix(outHeight, outWidth);
            this.i = i;
        }

        @Override
        public void run()
        {
            // Adds each input depth's contribution onto what res already holds, so one output cell
            // sums over all inDepth filters of this channel.
            for (int j = 0; j < inDepth; j++)
            {
                int filterIndx = i * inDepth + j;
                for (int k = 0; k < outHeight; k++)
                {
                    for (int l = 0; l < outWidth; l++)
                    {
                        for (int m = 0; m < filterHeight; m++)
                        {
                            for (int n = 0; n < filterWidth; n++)
                            {
                                // Maps output cell and filter tap to an input cell. Example:
                                // stride 2, pad 1, output (1, 2), tap (0, 0) gives input row 1 and
                                // column 3.
                                int y = k * stride + m - pad;
                                int x = l * stride + n - pad;

                                if (x < 0
                                    || y < 0
                                    || x >= inWidth
                                    || y >= inHeight)
                                    continue;

                                double w2 = t.getMatrixAt(j).getW(y, x);
                                w2 *= filters[filterIndx].getW(m, n);
                                res.setW(k, l, res.getW(k, l) + w2);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a tensor of outWidth, outHeight and filtersPerDepth. Input shape errors throw before
     * any work; pool task failures surface from Future.get.
     */
    @Override
    public Tensor forward(Tensor t, final Graph g)
        throws Exception {

        // OutW * outH * Number of filters per depth
        final Tensor toReturn = new Tensor(outWidth, outHeight, filtersPerDepth);

        // Basic error checking
        if (t.getDepth() != inDepth) throw new Exception("Invalid tensor depth: "
                + "Is " + Integer.toString(t.getDepth()) + ", expected: "
                + Integer.toString(inDepth));
        // Shape must equal the construction sizes, since the loops index the input by inHeight and
        // inWidth with no further bounds checks.
        if (t.getWidth() != inWidth) throw new Exception("Invalid tensor width: "
                + "Is " + Integer.toString(t.getWidth()) + ", expected: "
                + Integer.toString(inWidth));
        if (t.getHeight() != inHeight) throw new Exception("Invalid tensor height: "
                + "Is " + Integer.toString(t.getHeight()) + ", expected: "
                + Integer.toString(inHeight));

        if (multithreading)
        {
            // Collects one future per output channel so every channel is finished before the
            // result is used.
            List<Future<?>> a = new ArrayList<Future<?>>();

            for (int i = 0; i < filtersPerDepth; i++)
            {
                tasks[i].t = t;
                tasks[i].res = toReturn.getMatrixAt(i);
                // Each task writes only output slice i and only reads t, so the tasks need no
                // locking.
                a.add(threadPool.submit(tasks[i]));
            }

            // Future.get blocks until its task ends. A Runnable's future yields null, so each
            // while loop makes one call, and a task failure is rethrown as an ExecutionException.
            for (Future<?> f : a)
                while (f.get() != null) ;

            for (int i = 0; i < filtersPerDepth; i++)
            {
                toReturn.getMatrixAt(i).w = tasks[i].res.w;
            }
        } else
        {
            // Serial path with the same arithmetic as FilterThread, writing straight into the
            // output slices.
            for (int i = 0; i < filtersPerDepth; i++)
            {
                for (int j = 0; j < inDepth; j++)
                {
                    int filterIndex = i * inDepth + j;
                    for (int k = 0; k < outHeight; k++)
                    {
                        for (int l = 0; l < outWidth; l++)
                        {
                            for (int m = 0; m < filterHeight; m++)
                            {
                                for (int n = 0; n < filterWidth; n++)
                                {
                                    int y = k * stride + m - pad;
                                    int x = l * stride + n - pad;

                                    if (x < 0
                                        || y < 0
                                        || x >= inWidth
                                        || y >= inHeight)
                                        continue;

                                    double w2 = t.getMatrixAt(j).getW(y, x);
                                    w2 *= filters[filterIndex].getW(m, n);
                                    toReturn.getMatrixAt(i).setW(k,
                                            l,
                                            toReturn.getMatrixAt(i).getW(k, l) + w2);
                                }
                            }
                        }
                    }
                }
            }
        }

        // A closure is only registered when the Graph requests backprop; otherwise forward builds
        // no gradient work.
        if (g.applyBackprop()) {
            final Tensor finalT = t;

            // The closure holds the tensor toReturn, not its slices. When it runs it reads
            // whatever matrices toReturn holds then, which after forward finishes are the
            // bias-added matrices from g.add that are returned to the caller.
            g.addBackprop(new Runnable() {
                @Override
                public void run()
                {
                    try {
                        // Checked at run time, so toggling multithreading between forward and
                        // backward changes which path runs.
                        if (!multithreading)
                            for (int numi = 0; numi < filtersPerDepth; numi++)
                            {
                                // The field is replaced for each output channel, so only one
                                // channel's patched gradient exists at a time.
                                patchedGradient = new Matrix(inHeight + pad * 2
                                        - filterHeight + 1,
                                        inWidth + pad * 2 - filterWidth + 1);
                                for (int i = 0; i < toReturn.getMatrixAt(numi).cols; i++) {
                                    for (int j = 0; j < toReturn.getMatrixAt(numi)
                                        .rows; j++) {
                                        patchedGradient.setDW(j * stride,
                                                i * stride,
                                                toReturn.getMatrixAt(numi).getDW(j, i));
                                    }
                                }

                                for (int numj = 0; numj < inDepth; numj++)
                                {
                                    int filterIndx = numi * inDepth + numj;
                                    for (int k = 0; k < patchedGradient.rows; k++) {
                                        for (int l = 0; l < patchedGradient.cols; l++) {
                                            double w2 = patchedGradient.getDW(k, l);
                                            for (int m = 0; m < filterHeight; m++) {
                                                for (int n = 0; n < filterWidth; n++) {
                                                    int y2 = k + m - pad;
                                                    int x2 = l + n - pad;

                                                    if (y2 < 0
                                                        || x2 < 0
                                                        || y2 >= inHeight
                                                        || x2 >= inWidth)
                                                        continue;

                                                    filters[filterIndx].setDW(m,
                                                            n,
                                                            filters[filterIndx]
                                                                .getDW(m, n) + w2
                                                                * finalT.getMatrixAt(numj)
                                                                    .getW(y2,
                                                                            x2));
                                                    // The serial path writes input gradients straight
                                                    // into the forward input's dW, while the pool path
                                                    // collects them per task and sums afterwards.
                                                    finalT.getMatrixAt(numj)
                                                        .setDW(y2,
                                                                x2,
                                                                finalT.getMatrixAt(numj)
                                                                    .getDW(y2, x2)
                                                                    + w2
                                                                    * filters[filterIndx]
                                                                        .getW(m, n));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        else {
                            List<Future<?>> a = new ArrayList<Future<?>>();
                            for (int i = 0; i < filtersPerDepth; i++) {
                                backpropTasks[i].toReturn = toReturn.getMatrixAt(i);
                                // A fresh tensor per task on every run keeps each task's input
                                // gradients apart. Writing them into finalT directly from several
                                // threads would race on shared cells.
                                backpropTasks[i].t2 = new Tensor(inWidth,
                                        inHeight,
                                        inDepth);
                                // All tasks read the same forward input; none of them write to it.
                                backpropTasks[i].t3 = finalT;
                                a.add(threadPool.submit(backpropTasks[i]));
                            }

                            // Every task must finish before the per-task input gradients are
                            // summed below.
                            for (Future<?> f : a) {
                                while (f.get() != null)
                                ;
                            }

                            // Sum the per-task input gradients into the input tensor
                            for (int i = 0; i < filtersPerDepth; i++) {
                                for (int j = 0; j < inDepth; j++) {
                                    for (int k = 0; k < inWidth; k++) {
                                        for (int l = 0; l < inHeight; l++) {
                                            // setDW takes row then column, so l, which runs over
                                            // inHeight, is the row and k is the column.
                                            finalT.getMatrixAt(j).setDW(l,
                                                    k,
                                                    finalT.getMatrixAt(j).getDW(l, k)
                                                        + backpropTasks[i].t2
                                                            .getMatrixAt(j)
                                                            .getDW(l, k));
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Runnable.run cannot throw the checked exceptions from Future.get, so
                        // failures are handed to the Graph instead of escaping.
                        g.setBackpropException(e);
                    }
                }
            });
        }

        // Add bias
        for (int i = 0; i < filtersPerDepth; i++)
            toReturn.setMatrixAt(i, g.add(toReturn.getMatrixAt(i), bias.getMatrixAt(i)));

        return toReturn;
    }

    /**
     * Idle workers end after a second, so the pool of a layer or clone that is dropped holds no
     * threads and does not keep the process alive.
     */
    private static ThreadPoolExecutor newThreadPool(int cores) {
        // The cast exposes keep-alive settings that the ExecutorService type lacks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(cores);
        pool.setKeepAliveTime(1, TimeUnit.SECONDS);
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    public int getOutWidth()
    {
        return outWidth;
    }

    public int getOutHeight()
    {
        return outHeight;
    }

    /**
     * The list is new but holds the layer's own matrices: filters in index order first, then one
     * bias matrix per output channel.
     */
    @Override
    public List<Matrix> getParameters()
    {
        List<Matrix> result = new ArrayList<Matrix>();

        for (Matrix l : filters)
            result.add(l);

        for (Matrix m : bias.getMatrices())
            result.add(m);

        return result;
    }

    @Override
    public void resetState() {
        // Nothing to reset
    }

    public int getCores() {
        // A layer with multithreading off reports 1 even if cores holds a larger value.
        return multithreading ? cores : 1;
    }

    /**
     * Replaces the pool even when multithreading is off. shutdown lets already submitted tasks
     * finish while the new pool takes later work; active workers make it throw instead.
     */
    public void setCores(int cores) throws Exception {
        if (threadPool != null && threadPool.getActiveCount() != 0)
            throw new Exception("Can't change core count while thread pool is in use");

        if (threadPool != null) threadPool.shutdown();
        threadPool = newThreadPool(cores);
        this.cores = cores;
    }

    public boolean isMultithreading() {
        return multithreading;
    }

    /**
     * Disabling leaves threadPool pointing at a shut-down pool, so enabling again must build a new
     * one.
     */
    public void setMultithreading(boolean mt) throws Exception {
        if (mt == multithreading) return;

        if (!mt)
        {
            if (threadPool != null && threadPool.getActiveCount() != 0)
                throw new Exception("Can't disable multithreading while thread pool is in use");

            if (threadPool != null) threadPool.shutdown();
        } else
        {
            // Enabling multithreading shuts down any pool left from construction or setCores and
            // creates a new one. A disabled layer keeps no live pool.
            if (threadPool != null) threadPool.shutdown();
            threadPool = newThreadPool(cores);
        }

        multithreading = mt;
    }

    /**
     * The clone's random filters and bias are overwritten by copies, so the seed and the standard
     * deviation of 1.0 have no effect on its weights. It gets its own pool and task objects.
     */
    @Override
    public TensorLayer clone() {
        ConvLayer clone = new ConvLayer(inWidth, inHeight, inDepth, filterWidth,
                filterHeight, filtersPerDepth, stride, pad, 1.0, new Random(),
                multithreading, cores);

        clone.bias = bias.clone();

        for (int i = 0; i < filters.length; i++)
            clone.filters[i] = filters[i].clone();

        return clone;
    }

    /**
     * Writes ten ints in a fixed order, then the bias, the filter count and each filter. loadState
     * reads them back in exactly this order.
     */
    @Override
    public void saveState(DataOutputStream fos)
        throws Exception {

        fos.writeInt(stride);
        fos.writeInt(inWidth);
        fos.writeInt(inHeight);
        fos.writeInt(inDepth);
        fos.writeInt(filterWidth);
        fos.writeInt(filterHeight);
        fos.writeInt(filtersPerDepth);
        fos.writeInt(outWidth);
        fos.writeInt(outHeight);
        fos.writeInt(pad);

        bias.save(fos);

        fos.writeInt(filters.length);

        for (int i = 0; i < filters.length; i++)
            filters[i].save(fos);
    }

    /**
     * Reads the same ten ints first, then loads the bias into the existing bias tensor and
     * rebuilds the filter array from the stored count. The pool and multithreading flag are left
     * as they are.
     */
    @Override
    public void loadState(DataInputStream fis)
        throws Exception {

        stride = fis.readInt();
        inWidth = fis.readInt();
        inHeight = fis.readInt();
        inDepth = fis.readInt();
        filterWidth = fis.readInt();
        filterHeight = fis.readInt();
        filtersPerDepth = fis.readInt();
        outWidth = fis.readInt();
        outHeight = fis.readInt();
        pad = fis.readInt();

        bias.load(fis);

        filters = new Matrix[fis.readInt()];
        for (int i = 0; i < filters.length; i++) {
            filters[i] = new Matrix(filterHeight, filterWidth);
            filters[i].load(fis);
        }

        // Initialize additional task sets, not loaded before
        tasks = new FilterThread[filtersPerDepth];

        for (int i = 0; i < filtersPerDepth; i++) {
            tasks[i] = new FilterThread(i);
        }

        // Backprop tasks are rebuilt for the same reason as the forward tasks: both arrays are
        // indexed up to filtersPerDepth.
        backpropTasks = new BackpropThread[filtersPerDepth];

        for (int i = 0; i < filtersPerDepth; i++) {
            backpropTasks[i] = new BackpropThread(i);
        }
    }

}
