/*
 * Empty Spring service bean with no members, registered by the component scan.
 */
package cn.ps1.aolai.service;

import org.springframework.stereotype.Service;

@Service
public class HttpService {
}
