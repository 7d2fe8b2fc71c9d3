/*
 * Gives the table name, its key attribute names (the secondary one optional) and the async
 * DynamoDB client.
 */
package weaver
package aws
package dynamo

import com.amazonaws.services.dynamodbv2.AmazonDynamoDBAsync

case class DynamoConfig(
    table: String,
    key: DynamoKeyConfig,
    dynamo: AmazonDynamoDBAsync
)

case class DynamoKeyConfig(primaryKey: String, secondaryKey: Option[String])
