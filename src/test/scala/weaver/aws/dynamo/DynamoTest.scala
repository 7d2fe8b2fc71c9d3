/*
 * Runs the dynamo programs against a dynalite stub, started as a node process once for the whole
 * class. start creates a single-key table and a hash-and-range table that share one client, and
 * stop shuts both down. Each test runs a program through run and compares the Either it gets.
 */
package weaver
package aws
package dynamo

import cats.mtl.implicits._
import com.amazonaws.services.dynamodbv2.model._
import java.net.{ServerSocket, Socket}
import org.junit.Assert._
import org.junit.{AfterClass, BeforeClass, Test}
import scala.collection.JavaConverters._
import scala.util.Try

import DynamoFixture._
import Example._

class DynamoTest {
  import DynamoTest._

  /**
   * attempt turns any failure into a Left, so tests assert on service and decode errors as values
   * instead of catching exceptions.
   */
  def run[A](config: DynamoConfig)(app: App[A]): Either[Throwable, A] = app.run(config).attempt.unsafeRunSync()

  @Test def putThenGet(): Unit = {
    // the key attribute "name" overrides the value's own "name"
    for ((k, v) <- Seq("a" -> Item("a", "x"), "b" -> Item("other", "y")))
      assertEquals(Right(()), run(items)(put[App, String, Item].run(k -> v)))
    assertEquals(Right(Some(Item("a", "x"))), run(items)(get[App, String, Item](true).run("a")))
    // Item "b" was written from Item("other", "y") yet reads back named "b". The two reads also
    // cover both consistent-read flags.
    assertEquals(Right(Some(Item("b", "y"))), run(items)(get[App, String, Item](false).run("b")))
    for (flag <- Seq(true, false))
      // Only the built request's flag is checked, so an empty key map is enough. .right.get throws
      // if building fails.
      assertEquals(flag, run(items)(buildGetItemRequest[App](flag).run(Map.empty)).right.get.getConsistentRead)
  }

  @Test def getOfAMissingKeyGivesNone(): Unit =
    assertEquals(Right(None), run(items)(get[App, String, Item](true).run("missing")))

  @Test def getOfAnUndecodableItemFails(): Unit = {
    // The raw item lacks "note" and is written through the synchronous client, bypassing the
    // codec, so the read is expected to fail with the whole map wrapped in ExpectedMap.
    val item = Map("name" -> new AttributeValue("bad")).asJava
    items.dynamo.putItem(items.table, item)
    assertEquals(Left(DynamoDecodeError(DynamoCodec.ExpectedMap(new AttributeValue().withM(item)))),
      run(items)(get[App, String, Item](true).run("bad")))
  }

  @Test def putThenGetWithASortKey(): Unit = {
    implicit val pairKey: DynamoKey[(String, String)] = new DynamoKey[(String, String)] {
      def primary(a: (String, String)) = a._1
      def secondary(a: (String, String)) = Some(a._2)
    }
    for (sort <- Seq("1", "2")) run(pairs)(put[App, (String, String), Item].run(("p", sort) -> Item("p", sort)))
    // Both items share partition "p", so reading each back intact shows the sort key keeps them
    // apart.
    for (sort <- Seq("1", "2"))
      assertEquals(Right(Some(Item("p", sort))), run(pairs)(get[App, (String, String), Item](true).run(("p", sort))))
  }

  @Test def executeFailsWithTheServiceError(): Unit =
    // No table named "none" exists, so the service's ResourceNotFoundException is expected as the
    // Left itself, not wrapped.
    assertTrue(run(items.copy(table = "none"))(get[App, String, Item](true).run("a"))
      .left.exists(_.isInstanceOf[ResourceNotFoundException]))
}

object DynamoTest {
  var dynalite: Process = _
  var items, pairs: DynamoConfig = _

  @BeforeClass def start(): Unit = {
    // Binding port 0 makes the OS pick a free port. The socket is closed so dynalite can bind that
    // port.
    val socket = new ServerSocket(0)
    val port = socket.getLocalPort
    socket.close()
    dynalite = new ProcessBuilder("node", "stubs/node_modules/dynalite/cli.js", "--port", s"$port").inheritIO().start()
    // Retries every 100 ms until a connection succeeds, so tables are only created once the stub
    // is listening.
    while (Try(new Socket("localhost", port).close()).isFailure) Thread.sleep(100)
    items = DynamoConfig("items", DynamoKeyConfig("name", None), client(s"http://localhost:$port"))
    // pairs reuses the items client, so the single shutdown in stop closes both.
    pairs = DynamoConfig("pairs", DynamoKeyConfig("id", Some("sort")), items.dynamo)
    Seq(items, pairs).foreach(createTable)
  }

  @AfterClass def stop(): Unit = {
    items.dynamo.shutdown()
    dynalite.destroy()
  }
}
