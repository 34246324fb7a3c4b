package event;

/**
 * Posted on the default EventBus when a new splash picture is cached; SplashScreenActivity reloads it.
 */
public class SplashEvent {
}
