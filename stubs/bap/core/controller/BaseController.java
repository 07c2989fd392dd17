// Stand-in for the platform's controller base class (the platform is not part of this plug-in).
package bap.core.controller;

public abstract class BaseController {
}
