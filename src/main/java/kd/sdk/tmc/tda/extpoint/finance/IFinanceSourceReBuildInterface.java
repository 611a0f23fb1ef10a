package kd.sdk.tmc.tda.extpoint.finance;

import kd.bos.algo.DataSet;

/**
 * Extension point of the debt distribution reports: gets the internal-institution and other debt
 * sets, in that order, and may return sets that replace them.
 */
public interface IFinanceSourceReBuildInterface {

    DataSet[] rebuildDataSet(DataSet[] dataSets);
}
