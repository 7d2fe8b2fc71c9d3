/*
 * Defines Item and its DynamoCodec, which DynamoTest also uses, plus a main that creates its table
 * before any put or get and shuts the client down after.
 */
package weaver
package aws
package dynamo

import cats.mtl.implicits._
import com.amazonaws.services.dynamodbv2.model.AttributeValue
import scala.collection.JavaConverters._

import DynamoFixture._

/**
 * Stores two values, reads both back and one missing key, in the DynamoDB at DYNAMO_ENDPOINT.
 */
object Example {
  case class Item(name: String, note: String)

  implicit val itemCodec: DynamoCodec[Item] = new DynamoCodec[Item] {
    def encode(a: Item) =
      new AttributeValue().withM(Map("name" -> a.name, "note" -> a.note).mapValues(new AttributeValue(_)).asJava)
    def decode(v: AttributeValue) = {
      // Each attribute is read as a string. If "name" or "note" is absent the result is
      // Left(ExpectedMap(v)) carrying the whole input.
      val m = v.getM.asScala.mapValues(_.getS)
      (for (n <- m.get("name"); t <- m.get("note")) yield Item(n, t)).toRight(DynamoCodec.ExpectedMap(v))
    }
  }

  def main(args: Array[String]): Unit = {
    val config = DynamoConfig("example", DynamoKeyConfig("name", None), client(sys.env("DYNAMO_ENDPOINT")))
    createTable(config)
    for (i <- List(Item("apple", "red"), Item("pear", "green")))
      // unsafeRunSync runs each program at once, so a failed put throws here instead of being
      // printed.
      println(s"put $i: " + put[App, String, Item].run(i.name -> i).run(config).unsafeRunSync())
    for (k <- List("apple", "pear", "plum"))
      println(s"get $k: " + get[App, String, Item](true).run(k).run(config).unsafeRunSync())
    config.dynamo.shutdown()
  }
}
