/*
 * Selected dataset whose Y values come from a CombinedExpression over a list of Y datasets,
 * plotted against one X dataset. The accessors without an index use the first Y dataset, while the
 * Y name and units come from the expression. Y values are worked out by a CombinedDataSetEvaluator
 * built over this object.
 */
package quataLio.chart;

import java.util.List;

public class SelectedXCombinedYDataSet extends SelectedDataSet
{
    protected DataSet xDataSet;
    protected List<DataSet> yDataSets;
    protected CombinedExpression expression;

    public SelectedXCombinedYDataSet(int dataSetID)
    {
        this(dataSetID, null, null, null);
    }

    public SelectedXCombinedYDataSet(int dataSetID, DataSet xDataSet, List<DataSet> yDataSets)
    {
        this(dataSetID, xDataSet, yDataSets, null);
    }

    public SelectedXCombinedYDataSet(int dataSetID, DataSet xDataSet, List<DataSet> yDataSets, CombinedExpression expression)
    {
        super(dataSetID);

        this.xDataSet = xDataSet;
        // The Y accessors need a non-null yDataSets list, and yDataSetName() and yDataSetUnits()
        // need a non-null expression.
        this.yDataSets = yDataSets;
        this.expression = expression;
    }

    @Override
    public DataSet getXDataSet()
    {
        return xDataSet;
    }

    @Override public void setXDataSet(DataSet xDataSet)
    {
        this.xDataSet = xDataSet;
    }

    @Override
    public DataSet getYDataSet()
    {
        // getFirst() throws NoSuchElementException on an empty list.
        return yDataSets.getFirst();
    }

    @Override
    public void setYDataSet(DataSet yDataSet)
    {
        yDataSets.set(0, yDataSet);
    }

    @Override
    public DataSet getYDataSet(int datasetIndex)
    {
        return yDataSets.get(datasetIndex);
    }

    @Override
    public void setYDataSet(DataSet yDataSet, int datasetIndex)
    {
        yDataSets.set(datasetIndex, yDataSet);
    }

    @Override
    public String yDataSetName()
    {
        return expression.lhs();
    }

    @Override
    public String yDataSetUnits()
    {
        return expression.getUnits();
    }

    public void setExpression(String expression)
    {
        // The first call creates the expression; later calls keep the same object and only change
        // its text.
        if (this.expression == null)
        {
            this.expression = new CombinedExpression(expression);
        }
        else
        {
            this.expression.setExpression(expression);
        }
    }

    @Override
    public double yDataValue(int index)
    {
        // A new evaluator is built on every call.
        CombinedDataSetEvaluator expEvaluator = new CombinedDataSetEvaluator(this);

        return expEvaluator.yDataValue(index);
    }
}
