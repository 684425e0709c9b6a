/*
 * Minimizes a caller-supplied function with a Nelder–Mead simplex search. initSimplex builds a
 * starting simplex of dimension+1 points around a guess. optimize then replaces the worst vertex
 * by reflection (coefficient 1), expansion (2), outside or inside contraction (0.5), or shrinks
 * every vertex halfway toward the best. Results are recorded only at periodic checkpoints, in
 * bestPoint and minValue, and the vertex arrays passed in are modified in place.
 */
package com.miletor.shared.modules;

public class SimplexOptimizer {

    public interface Objective {
        double evaluate(double[] point);
    }

    /**
     * Refers to the vertex row itself, not a copy, so later in-place updates to that row change
     * it. It stays null until the first checkpoint.
     */
    private double[] bestPoint;
    /**
     * Reset to 1E99 in optimize so the first checkpoint always records a value.
     */
    double minValue;
    Objective objective;
    /**
     * Defaults only; both are recomputed from the input in initSimplex and optimize.
     */
    int dimension = 2;
    int vertexCount = dimension + 1;
    int maxIterations = 1000;
    double tolerance = 1e-12;

    /**
     * Vertex i moves coordinate i-1 by 5% of its value, or by 0.00025 when that coordinate is
     * zero. For example, guess {2, 0} gives {2, 0}, {2.1, 0} and {2, 0.00025}. The caller's
     * initialGuess array itself becomes vertex 0 and can be overwritten.
     */
    public void initSimplex(Objective ballDistance, double[] initialGuess) {
        this.objective = ballDistance;
        dimension = initialGuess.length;
        vertexCount = dimension + 1;
        double[][] simplex = new double[vertexCount][dimension];

        // Inizializza il simplex con il punto iniziale
        simplex[0] = initialGuess;

        // Crea i vertici aggiuntivi spostando il punto iniziale lungo ogni asse
        for (int i = 1; i < vertexCount; i++) {
            simplex[i] = new double[dimension];
            for (int j= 0; j<dimension; j++) {
                simplex[i][j] = initialGuess[j];
                if (j==i-1) {
                    simplex[i][j] += (initialGuess[j]!=0?initialGuess[j]*0.05:0.00025);
                }
            }
        }

        optimize(ballDistance, simplex);
    }

    /**
     * vertices needs dimension+1 rows, each the length of vertices[0]. Every row may be
     * overwritten during the search.
     */
    public void optimize(Objective objective, double[][] vertices) {
        this.objective = objective;
        dimension = vertices[0].length;
        vertexCount = dimension + 1;
        double[] functionValues = new double[vertexCount];
        for (int i=0; i< vertexCount; i++) {
            functionValues[i] = 0d;
        }


        // Valuta la funzione obiettivo per ogni vertice del simplex
        minValue = 1E99;
        for (int i = 0; i < vertexCount; i++) {
            functionValues[i] = this.objective.evaluate(vertices[i]);
        }

        // Loop di ottimizzazione
        for (int iteration = 1; iteration < maxIterations; iteration++) {
            // Trova i vertici con i valori della funzione più bassi e più alti
            double bestValue = functionValues[0];
            // On ties the first index wins, so when all values are equal both best and worst are
            // index 0.
            int bestIndex = 0;
            double worstValue = bestValue;
            int worstIndex = 0;

            for (int i = 1; i < vertexCount; i++) {
                if (functionValues[i] < bestValue ) {
                    bestIndex = i;
                    bestValue = functionValues[i];
                }
                if (functionValues[i] > worstValue) {
                    worstIndex = i;
                    worstValue = functionValues[i];
                }
            }
            // Highest value among all vertices except the worst, starting from the best value.
            double secondWorst = bestValue;
            for (int i = 0; i < vertexCount; i++) {
                if (i!=worstIndex && functionValues[i] > secondWorst) {
                    secondWorst = functionValues[i];
                }
            }

            // Verifica la convergenza
            if (iteration % (4 * dimension) == 0) {
                // A checkpoint runs every 4*dimension iterations, for example at 8, 16 and so on
                // in 2-D. The search stops once the best value has not dropped by more than
                // tolerance since the previous checkpoint. With maxIterations 1000, at most 999
                // iterations run.
                if (functionValues[bestIndex] > minValue - tolerance) {
                    break;
                }
                minValue = functionValues[bestIndex];
                bestPoint = vertices[bestIndex];
            }

            // Calcola il vertice centrale del simplex
            double[] center = new double[dimension];
            // Centroid of every vertex except the worst.
            for (int j = 0; j < dimension; j++) {
                center[j] = 0;
            }
            for (int i = 0; i < vertexCount; i++) {
                if (i != worstIndex) {
                    for (int j = 0; j < dimension; j++) {
                        center[j] += vertices[i][j];
                    }
                }
            }
            for (int j = 0; j < dimension; j++) {
                center[j] /= vertexCount - 1;
            }

            // Crea un nuovo vertice spostando il vertice più alto verso il centro del simplex
            double[] newVertex = new double[dimension];
            for (int j = 0; j < dimension; j++) {
                // Reflection c + (c - w). For example, c = {1, 1} and w = {3, 1} give {-1, 1}.
                newVertex[j] = 2 * center[j] - vertices[worstIndex][j];
            }
            double functionValue = this.objective.evaluate(newVertex);

            // Se il nuovo vertice ha un valore migliore della funzione, sostituisci il vertice più alto con il nuovo vertice
            if (bestValue <= functionValue && functionValue < secondWorst) {
                    // The reflected point is kept as is when it lies between the best and
                    // second-worst values.
                    System.arraycopy(newVertex, 0, vertices[worstIndex], 0, dimension);
                    functionValues[worstIndex] = functionValue;
            }

            // Se il nuovo vertice ha un valore migliore della funzione, sostituisci il vertice più alto con il nuovo vertice
            else if (functionValue < bestValue) {
                // Expansion c + 2(c - w), giving {-3, 1} in the example above. Whichever of the
                // expanded and reflected points is lower replaces the worst.
                double[] newVertex2 = new double[dimension];
                for (int j = 0; j < dimension; j++) {
                    newVertex2[j] = 3 * center[j] - 2 * vertices[worstIndex][j];
                }
                double betterFV = this.objective.evaluate(newVertex2);
                if (betterFV < functionValue) {
                    System.arraycopy(newVertex2, 0, vertices[worstIndex], 0, dimension);
                    functionValues[worstIndex] = betterFV;
                } else {
                    System.arraycopy(newVertex, 0, vertices[worstIndex], 0, dimension);
                    functionValues[worstIndex] = functionValue;
                }
            }
            // Se il nuovo vertice non è migliore del vertice più alto, restringi il vertice più alto verso il vertice più basso
            else if (functionValue < worstValue) {
                // Outside contraction c + 0.5(c - w), giving {0, 1} in the example, used when the
                // reflection beats only the worst vertex. It is accepted if it is no worse than
                // the reflection.
                double[] newVertex2 = new double[dimension];
                for (int j = 0; j < dimension; j++) {
                    newVertex2[j] = (1d + 0.5) * center[j] - 0.5 * vertices[worstIndex][j];
                }
                double betterFV  = this.objective.evaluate(newVertex2);
                if (betterFV <= functionValue) {
                    System.arraycopy(newVertex2, 0, vertices[worstIndex], 0, dimension);
                    functionValues[worstIndex] = betterFV;
                } else {
                    // Shrink step: every vertex except the best moves halfway toward it and is
                    // re-evaluated, costing dimension evaluations.
                    for (int i = 0; i < vertexCount; i++) {
                        if (i != bestIndex) {
                            for (int j = 0; j < dimension; j++) {
                                vertices[i][j] = 0.5 * vertices[i][j] + 0.5 * vertices[bestIndex][j];
                            }
                            functionValues[i] = this.objective.evaluate(vertices[i]);
                        }
                    }
                }
            }
            // Altrimenti, restringi il simplex verso il vertice più basso
            else if (functionValue >= worstValue) {
                // Inside contraction, halfway between the centroid and the worst vertex, giving
                // {2, 1} in the example. It is accepted only if it is strictly below the worst
                // value; otherwise the simplex shrinks.
                double[] newVertex2 = new double[dimension];
                for (int j=0; j<dimension; j++) {
                    newVertex2[j] = 0.5 * center[j] + 0.5 * vertices[worstIndex][j];
                }
                double betterFV = this.objective.evaluate(newVertex2);
                if (betterFV < worstValue) {
                    System.arraycopy(newVertex2, 0, vertices[worstIndex], 0, dimension);
                    functionValues[worstIndex] = betterFV;
                } else {
                    for (int i=0; i<vertexCount; i++) {
                        if (i != bestIndex) {
                            for (int j = 0; j < dimension; j++) {
                                vertices[i][j] = 0.5 * vertices[i][j] + 0.5 * vertices[bestIndex][j];
                            }
                            functionValues[i] = this.objective.evaluate(vertices[i]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Null until the first checkpoint has run.
     */
    public double[] getBestPoint() {
        return bestPoint;
    }

    /**
     * Value recorded at the last checkpoint, which can be higher than the lowest value evaluated
     * after it.
     */
    public double getMinValue() {
        return minValue;
    }

}
