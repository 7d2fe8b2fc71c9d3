/*
 * Builds an async DynamoDB client for an endpoint and creates the tables that DynamoTest and
 * Example use. Both run their programs as App, which reads a DynamoConfig and runs in IO.
 * createTable must finish before a program touches that table.
 */
package weaver
package aws
package dynamo

import cats.data.Kleisli
import cats.effect.{ContextShift, IO}
import com.amazonaws.auth.{AWSStaticCredentialsProvider, BasicAWSCredentials}
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration
import com.amazonaws.services.dynamodbv2.{AmazonDynamoDBAsync, AmazonDynamoDBAsyncClientBuilder}
import com.amazonaws.services.dynamodbv2.model._
import com.amazonaws.services.dynamodbv2.util.TableUtils
import scala.collection.JavaConverters._
import scala.concurrent.ExecutionContext

/**
 * Client and table set-up shared by the tests and the example.
 */
object DynamoFixture {
  type App[A] = Kleisli[IO, DynamoConfig, A]
  /**
   * IO's Concurrent instance, which liftF needs to run async calls and cancel them, requires this
   * ContextShift in scope.
   */
  implicit val contextShift: ContextShift[IO] = IO.contextShift(ExecutionContext.global)

  def client(endpoint: String): AmazonDynamoDBAsync = AmazonDynamoDBAsyncClientBuilder.standard()
    .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1"))
    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("dummy", "dummy")))
    .build()

  /**
   * Creates the config's table with its key, if it is missing, and waits until it is active.
   */
  def createTable(config: DynamoConfig): Unit = {
    // Key names in schema order. zip pairs them with HASH then RANGE, so primary "id" with
    // secondary Some("sort") gives id as HASH and sort as RANGE, while a None secondary gives only
    // a HASH element.
    val names = config.key.primaryKey :: config.key.secondaryKey.toList
    TableUtils.createTableIfNotExists(config.dynamo, new CreateTableRequest()
      .withTableName(config.table)
      .withAttributeDefinitions(names.map(new AttributeDefinition(_, ScalarAttributeType.S)).asJava)
      .withKeySchema(names.zip(List(KeyType.HASH, KeyType.RANGE)).map {
        case (n, t) => new KeySchemaElement(n, t)
      }.asJava)
      .withProvisionedThroughput(new ProvisionedThroughput(1L, 1L)))
    // Polls every 100 ms for up to 10000 ms, so the table is usable as soon as this returns.
    TableUtils.waitUntilActive(config.dynamo, config.table, 10000, 100)
  }
}
