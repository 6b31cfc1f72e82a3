/*
 * Reports whether a contract-loop plan's recorded assignment differs from the live contract
 * values.
 */
package brivevio;

final class ContractWorkflow
{
	static boolean assignmentChanged(RoutePlan plan, int contractId, int count, int complete)
	{
		return plan.contractLoop && (plan.contractId != contractId || plan.contractCount != count
			|| plan.contractComplete != complete);
	}
}
