package jalterix;

/**
 * Device class, stands for the controller a page was read from
 */
public class Device {
}
