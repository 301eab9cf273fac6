package hmi.network.base.asn1;

/**
 * Evaluates an expression in reverse Polish notation, e.g. a capability condition.
 */
public interface RPNEvaluator
{
	/**
	 * @param	rpnExpression the expression.
	 * @return	true if the expression holds.
	 */
	boolean isTrue(String rpnExpression);
}
