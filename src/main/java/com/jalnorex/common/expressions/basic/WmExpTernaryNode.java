/*
 * Represents a conditional choice, test ? p1 : p2, and runs each tree pass over its three parts.
 * The analysis, caching and aggregator-pushing passes replace the parts in place and return this
 * node, while warp and optimize build new nodes. The static reduce and combine methods merge pairs
 * of ternaries whose tests print identically and which have zero-literal branches, so a list of
 * such terms collapses into fewer nodes.
 */
package com.jalnorex.common.expressions.basic;

import com.jalnorex.common.expressions.WmDictionaryException;
import com.jalnorex.common.expressions.WmExpFactory;
import com.jalnorex.common.expressions.WmExpIdentifier;
import com.jalnorex.common.expressions.WmExpNode;
import com.jalnorex.common.expressions.WmExpStack;
import com.jalnorex.common.expressions.WmExpWriter;
import com.jalnorex.common.expressions.WmExpWriterNode;
import com.jalnorex.common.expressions.function.WmExpIsNullFunctionNode;
import com.jalnorex.common.expressions.function.aggregation.WmEntityAggregationFunctionNode;
import com.jalnorex.common.expressions.function.aggregation.WmTimeAggregationFunctionNode;
import com.jalnorex.common.expressions.kpi.WmExpCacheParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public class WmExpTernaryNode extends WmExpNode {
    private WmExpNode _test = null;
    private WmExpNode _p1 = null;
    private WmExpNode _p2 = null;

    public WmExpTernaryNode(WmExpNode t, WmExpNode p1, WmExpNode p2) {
        _test = t;
        _p1 = p1;
        _p2 = p2;
    }

    /**
     * After the shallow super clone, each non-null part is replaced by its own clone, so the copy
     * does not share the test or branch nodes with this one.
     */
    public Object clone() {
        WmExpTernaryNode result = (WmExpTernaryNode) super.clone();
        if (_test!=null) result._test = (WmExpNode)_test.clone();
        if (_p1!=null) result._p1 = (WmExpNode)_p1.clone();
        if (_p2!=null) result._p2 = (WmExpNode)_p2.clone();
        return result;
    }

    /**
     * Collects the children of the test, then of p1, then of p2, rather than the three part nodes
     * themselves.
     */
    @Override
	public List getChildren() {
		List children = new ArrayList();
		children.addAll(_test.getChildren());
		children.addAll(_p1.getChildren());
		children.addAll(_p2.getChildren());
		return children;
	}

    public WmExpNode getTest() { return _test; }

    public WmExpNode getP1() { return _p1; }

    public WmExpNode getP2() { return _p2; }

    public WmExpWriterNode write(WmExpWriter w) throws Exception {
        // Follows the same rule as negation: a test that is not a comparison, negation or is-null
        // call, such as a bare x, is written as x != "0". The branches are written unchanged.
        WmExpNode test = (
                (_test instanceof WmExpLTNode)
                ||(_test instanceof WmExpLENode)
                ||(_test instanceof WmExpGTNode)
                ||(_test instanceof WmExpGENode)
                ||(_test instanceof WmExpEqualityNode)
                ||(_test instanceof WmExpInequalityNode)
                ||(_test instanceof WmExpNotNode)
                ||(_test instanceof WmExpIsNullFunctionNode)
            )
            ?(_test)
            :(new WmExpInequalityNode(_test,new WmExpLiteralAttrNode(new WmExpStringAttr("0"))));
        return w.ternary(test.write(w),_p1.write(w),_p2.write(w));
    }

    public WmExpNode analyze(WmExpStack s) throws WmDictionaryException {
        _test = _test.analyze(s);
        _p1 = _p1.analyze(s);
        _p2 = _p2.analyze(s);
        return this;
    }

    public WmExpNode analyzeDataAvailability(WmExpStack stack) throws WmDictionaryException {
        _test = _test.analyzeDataAvailability(stack);
        _p1 = _p1.analyzeDataAvailability(stack);
        _p2 = _p2.analyzeDataAvailability(stack);
        return this;
    }

    public String getNodeName(WmExpStack stack) throws WmDictionaryException { return null; }

    public Object[] visitTemplate() { return new WmExpNode[] {_test,_p1,_p2}; }

    public Object[] stringTemplate() { return new Object[] {_test,"?",_p1,":",_p2}; }

    public boolean isRelation() { return false; }

    public boolean isConstant() {
        return _test.isConstant()&&_p1.isConstant()&&_p2.isConstant();
    }
	
	public boolean isProtected() { return false; }

	public WmExpNode warp(WmExpNode aggrFn, WmExpIdentifier relation, WmExpNode scaler) throws Exception {
		WmExpNode test = _test.warp(aggrFn,relation,scaler);
		WmExpNode op1 = _p1.warp(aggrFn,relation,scaler);
        WmExpNode op2 = _p2.warp(aggrFn,relation,scaler);
        WmExpNode result = new WmExpTernaryNode(test,op1,op2);
        // The rebuilt ternary is wrapped in a clone of the aggregator only when both aggrFn and
        // relation are non-null; otherwise the bare new ternary is returned.
        if ((aggrFn!=null)&&(relation!=null)) result = aggrFn.cloneAggregator(relation,result);
        return result;
    }

    public WmExpNode optimize() {
		WmExpNode test = _test.optimize();
		WmExpNode p1 = _p1.optimize();
		WmExpNode p2 = _p2.optimize();
		
		String s1 = p1.expressionString();
		String s2 = p2.expressionString();
		// When both optimized branches print the same text, the test cannot change the result, so
		// p1 is returned alone; for example t ? a : a becomes a.
		if (Objects.equals(s1,s2)) return p1;
		return new WmExpTernaryNode(test,p1,p2);
    }
	
	/**
	 * Merges two ternaries that share a test, returning null when no pattern applies. When the
	 * zero literals sit on opposite sides, t ? 0 : x with t ? y : 0 gives t ? y : x, or just x
	 * when x and y print identically.
	 */
	protected static WmExpNode combine(WmExpTernaryNode first,WmExpTernaryNode second) {
		if (first.getP1().isZeroLiteral()&&second.getP2().isZeroLiteral()) {
			String f2 = first.getP2().expressionString();
			String s1 = second.getP1().expressionString();
			if (f2.equals(s1)) return first.getP2();
			return new WmExpTernaryNode(first.getTest(),second.getP1(),first.getP2());
		}
		// This is the mirror case: t ? x : 0 with t ? 0 : y gives t ? x : y, or just x when x and
		// y print the same.
		if (first.getP2().isZeroLiteral()&&second.getP1().isZeroLiteral()) {
			String f1 = first.getP1().expressionString();
			String s2 = second.getP2().expressionString();
			if (f1.equals(s2)) return first.getP1();
			return new WmExpTernaryNode(first.getTest(),first.getP1(),second.getP2());
		}
		
		WmExpNode node;
		
		// When the zeros are on the same side, the other branches must themselves be ternaries
		// with a shared test. These are merged recursively and first's zero branch is kept, e.g. t
		// ? 0 : (u ? 0 : x) with t ? 0 : (u ? y : 0) gives t ? 0 : (u ? y : x).
		if (first.getP1().isZeroLiteral()&&second.getP1().isZeroLiteral()) {
			if ((first.getP2() instanceof WmExpTernaryNode)&&
				(second.getP2() instanceof WmExpTernaryNode)) {
				node = reduce((WmExpTernaryNode)first.getP2(),(WmExpTernaryNode)second.getP2());
				if (node!=null) return new WmExpTernaryNode(first.getTest(),first.getP1(),node);
			}
		} else if (first.getP2().isZeroLiteral()&&second.getP2().isZeroLiteral()) {
			if ((first.getP1() instanceof WmExpTernaryNode)&&
				(second.getP1() instanceof WmExpTernaryNode)) {
				node = reduce((WmExpTernaryNode)first.getP1(),(WmExpTernaryNode)second.getP1());
				if (node!=null) return new WmExpTernaryNode(first.getTest(),node,first.getP2());
			}
		}
		
		return null;
	}
	
	/**
	 * Only the printed text of the two tests is compared.
	 */
	public static WmExpNode reduce(WmExpTernaryNode first,WmExpTernaryNode second) {
		String firstString = first.getTest().expressionString();
		String secondString = second.getTest().expressionString();
		if (!firstString.equals(secondString)) return null;
		
		return combine(first,second);
	}
	
	/**
	 * Merges pairs until no pair merges. The input vector is changed in place, and a list of fewer
	 * than two entries is returned as it is. Each element must be a WmExpTernaryNode or null.
	 */
	public static Vector reduce(Vector ternaries) {
		int sz = ternaries.size();
		if (sz<2) return ternaries;
		
		Vector result = new Vector(sz);
		WmExpTernaryNode current,test;
		WmExpNode node;
		boolean loop = false;
		
		do {
			loop = false;
			for(int i=0;i<ternaries.size()-1;i++) {
				current = (WmExpTernaryNode)ternaries.get(i);
				if (current==null) continue;
				for(int j=i+1;j<ternaries.size();j++) {
					test = (WmExpTernaryNode)ternaries.get(j);
					if (test==null) continue;
					node = reduce(current,test);
					if (node==null) continue;
					
					// Every successful merge empties slot i, so each merge removes one live entry
					// and the do-while must end.
					ternaries.set(i,null);
					
					// A merge that collapsed to a plain node leaves the list for the result. The
					// break moves the search on to the next i.
					if (!(node instanceof WmExpTernaryNode)) {
						ternaries.set(j,null);
						result.add(node);
						break;
					}
					
					// The merged ternary takes slot j so it can merge again, and another full pass
					// is requested.
					ternaries.set(j,node);
					loop = true;
					break;
				}
			}
		} while (loop);
		
		// Survivors follow the collapsed nodes in their original order. For example, [t ? 0 : x, t
		// ? y : 0] becomes [t ? y : x], or [x] when x and y print the same.
		for(int i=0;i<ternaries.size();i++) {
			current = (WmExpTernaryNode)ternaries.get(i);
			if (current!=null) result.add(current);
		}
		
		return result;
	}

    public WmExpNode prepareCache(WmExpCacheParser parser) throws WmDictionaryException {
    	_test = _test.prepareCache(parser);
    	_p1 = _p1.prepareCache(parser);
    	_p2 = _p2.prepareCache(parser);
        return this;
    }

	/**
	 * Returns the first non-null result from the test, then p1, then p2, skipping parts that are
	 * null.
	 */
	public String[] validateArguments(boolean checking, WmExpFactory factory) {
		String[] returnVal = null;
		
		if (_test!=null) {
			returnVal = _test.validateArguments(checking, factory);
			if (returnVal!=null) return returnVal;
		}
		
		if (_p1!=null) {
			returnVal = _p1.validateArguments(checking, factory);
			if (returnVal!=null) return returnVal;
		}
		
		if (_p2!=null) {
			returnVal = _p2.validateArguments(checking, factory);
			if (returnVal!=null) return returnVal;
		}
		
		return returnVal;
	}

	public String printParsedExpression(WmExpCacheParser parser) {
		StringBuffer s = new StringBuffer();
		s.append(_test.printParsedExpression(parser));
		s.append(" ? ");
		s.append(_p1.printParsedExpression(parser));
		s.append(" : ");
		s.append(_p2.printParsedExpression(parser));
		return s.toString();
	}


	public WmExpNode pushEntityAggregator(WmExpCacheParser parser, WmEntityAggregationFunctionNode entityAggregation) {
		this._test=this._test.pushEntityAggregator(parser, entityAggregation);
		this._p1=this._p1.pushEntityAggregator(parser, entityAggregation);
		this._p2=this._p2.pushEntityAggregator(parser, entityAggregation);
		return this;
	}

	public WmExpNode pushTimeAggregator(WmExpCacheParser parser, 
			WmTimeAggregationFunctionNode aggregation) {
		this._test=this._test.pushTimeAggregator(parser, aggregation);
		this._p1=this._p1.pushTimeAggregator(parser, aggregation);
		this._p2=this._p2.pushTimeAggregator(parser, aggregation);
		return this;
	}

}
