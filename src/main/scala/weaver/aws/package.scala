package weaver

import cats.effect.Concurrent
import com.amazonaws.AmazonWebServiceRequest
import com.amazonaws.handlers.AsyncHandler
import java.util.concurrent.{Future => JFuture}

package object aws {
  /**
   * The shape of the async client's callback methods, such as putItemAsync.
   */
  type AWSAsyncFunction[A <: AmazonWebServiceRequest, B] = (A, AsyncHandler[A, B]) => JFuture[B]

  implicit class AWSRequestOps[A <: AmazonWebServiceRequest](val a: A) extends AnyVal {
    /**
     * Runs the call in F; cancelling F cancels the Java future.
     */
    def liftF[F[_], B](f: AWSAsyncFunction[A, B])(implicit F: Concurrent[F]): F[B] =
      F.cancelable { cb =>
        val future = f(a, new AsyncHandler[A, B] {
          def onError(e: Exception): Unit = cb(Left(e))
          def onSuccess(request: A, result: B): Unit = cb(Right(result))
        })
        F.delay { future.cancel(true); () }
      }
  }
}
